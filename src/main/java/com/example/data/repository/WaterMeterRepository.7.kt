package com.example.data.repository

import android.util.Base64
import android.util.Log
import com.example.data.local.WaterMeterDao
import com.example.data.remote.ScanCountUpdateRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class WaterMeterRepository(
    private val dao: WaterMeterDao
) {
    /**
     * Volatile so a token cached by one IO thread is seen by callers on other threads.
     */
    @Volatile
    var currentJwtToken: String? = null

    /**
     * Update a device's scanCount in the local database and on the server-side.
     * Returns the server response, or the log result if the server call failed.
     */
    suspend fun updateDeviceScanCount(deviceId: String, hwid: String, newCount: Int): Any? =
        withContext(Dispatchers.IO) {
            // 1. Always update local database immediately for instant UI reflection
            dao.updateDeviceScanCount(deviceId, newCount)

            // 2. Attempt to sync with server-side; failures are only logged
            try {
                // The stored session token is read only when no token is cached, then kept for
                // later calls.
                if (currentJwtToken.isNullOrEmpty()) {
                    currentJwtToken = dao.getUserSessionSync()?.token
                }
                val apiService = getApiService()
                apiService.updateScanCount(ScanCountUpdateRequest(hwid, newCount))
            } catch (e: Exception) {
                Log.e("WaterMeterRepo", "Failed to update scan count on server: ${e.message}")
            }
        }

    /**
     * Update a device's scanCount in the local database only.
     */
    suspend fun updateDeviceScanCount(deviceId: String, newCount: Int) {
        dao.updateDeviceScanCount(deviceId, newCount)
    }

    fun getClientIdFromToken(token: String?): String? {
        if (token.isNullOrBlank()) return null
        return try {
            // JWT is base64 payload between the first and second dots
            val parts = token.split(".")
            // A token with no second segment yields null.
            if (parts.size >= 2) {
                var base64 = parts[1]
                // convert base64url to the standard alphabet and restore the padding
                base64 = base64.replace('-', '+').replace('_', '/')
                // Base64url drops padding; a 22-character payload gets "==" to reach 24. A
                // remainder of 1 is left as is, and a failed decode ends in the catch with null.
                when (base64.length % 4) {
                    2 -> base64 += "=="
                    3 -> base64 += "="
                }
                val decoded = Base64.decode(base64, Base64.DEFAULT)
                val payloadStr = String(decoded, Charsets.UTF_8)
                val payloadJson = JSONObject(payloadStr)
                
                // Extract client ID from multiple possible payload fields
                val clientId = if (payloadJson.has("client_id") && !payloadJson.isNull("client_id")) {
                    payloadJson.optString("client_id")
                } else if (payloadJson.has("clientId") && !payloadJson.isNull("clientId")) {
                    payloadJson.optString("clientId")
                } else if (payloadJson.has("id") && !payloadJson.isNull("id")) {
                    payloadJson.optString("id")
                } else if (payloadJson.has("user_id") && !payloadJson.isNull("user_id")) {
                    payloadJson.optString("user_id")
                } else if (payloadJson.has("sub") && !payloadJson.isNull("sub")) {
                    payloadJson.optString("sub")
                } else null

                // Blank values and the literal text "null" both map to null.
                if (!clientId.isNullOrBlank() && clientId != "null") clientId else null
            } else null
        } catch (e: Exception) {
            Log.e("WaterMeterRepo", "Error decoding client_id from JWT token: ${e.message}")
            null
        }
    }
}

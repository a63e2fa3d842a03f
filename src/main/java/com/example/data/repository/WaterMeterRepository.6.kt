package com.example.data.repository

import com.example.data.local.WaterMeterDao
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class WaterMeterRepository(private val dao: WaterMeterDao) {

    @Volatile
    private var currentJwtToken: String? = null

    /**
     * Sync all pending offline readings to the backend.
     * Iterates sequentially, updates the local sync status, and returns (successCount, failCount).
     */
    suspend fun syncPendingReadings(): Pair<Int, Int> = withContext(Dispatchers.IO) {
        val pending = dao.getPendingReadings()
        if (pending.isEmpty()) return@withContext Pair(0, 0)

        var successCount = 0
        var failCount = 0

        // Ensure token is loaded
        if (currentJwtToken.isNullOrEmpty()) {
            val session = dao.getUserSessionSync()
            currentJwtToken = session?.token
        }

        val api = getApiService()

        // Each reading is sent and recorded on its own, so one failure marks only that reading
        // FAILED and the loop goes on.
        pending.forEach { reading ->
            try {
                // Prepare mapping strings
                val readingSource = mapReadingType(reading.readingMethod)
                val mediaTypePlainText = "text/plain".toMediaTypeOrNull()

                // Text fields
                val hwidPart = reading.hwid.trim().toRequestBody(mediaTypePlainText)
                // Whole values are sent without a trailing ".0", so 123.0 becomes "123" while
                // 123.5 stays "123.5".
                val totalizerVal = if (reading.newReading % 1.0 == 0.0) {
                    reading.newReading.toLong().toString()
                } else {
                    reading.newReading.toString()
                }
                val totalizerPart = totalizerVal.toRequestBody(mediaTypePlainText)
                val sourcePart = readingSource.toRequestBody(mediaTypePlainText)
                val remarksPart = "Synced reading via ${reading.readingMethod}".toRequestBody(mediaTypePlainText)

                // Client Id extraction
                val clientIdStr = getClientIdFromToken(currentJwtToken)
                // Null when no client id can be read from the token.
                val clientIdPart = clientIdStr?.toRequestBody(mediaTypePlainText)

                // Optional file
                var imagePart: MultipartBody.Part? = null
                reading.photoPath?.let { path ->
                    val file = File(path)
                    // A missing or zero-length photo sends the reading without an image rather
                    // than failing it.
                    if (file.exists() && file.length() > 0) {
                        val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
                        imagePart = MultipartBody.Part.createFormData("image", file.name, requestFile)
                    }
                }

                // Execute API call
                val response = api.postOfflineReading(
                    hwid = hwidPart,
                    totalizerValue = totalizerPart,
                    readingSource = sourcePart,
                    remarks = remarksPart,
                    clientId = clientIdPart,
                    image = imagePart
                )

                // A non-2xx status or an empty body counts as a failure.
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.success) {
                        // A successful reply with no data or device id still marks the reading
                        // SYNCED, with "0" as its server id.
                        val serverId = (body.data?.deviceId ?: 0).toString()
                        dao.updateReadingSyncStatus(reading.id, "SYNCED", serverId, null)
                        successCount++
                    } else {
                        val errMsg = body.message ?: "Sync error"
                        dao.updateReadingSyncStatus(reading.id, "FAILED", null, errMsg)
                        failCount++
                    }
                } else {
                    val errMsg = response.message() ?: "HTTP ${response.code()}"
                    dao.updateReadingSyncStatus(reading.id, "FAILED", null, errMsg)
                    failCount++
                }

            } catch (e: Exception) {
                dao.updateReadingSyncStatus(reading.id, "FAILED", null, e.localizedMessage ?: "Network error")
                failCount++
            }
        }

        Pair(successCount, failCount)
    }

}

package com.example.data.repository

import android.util.Base64
import com.example.data.local.DeviceEntity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class WaterMeterRepository(
    private val database: AppDatabase,
    private val api: WaterMeterApi,
    private val preferences: UserPreferences
) {
    /**
     * Null on a blank path, a missing file or any read failure.
     */
    private fun encodeImageToBase64(path: String?): String? {
        if (path.isNullOrBlank()) return null
        return try {
            val file = File(path)
            if (file.exists()) {
                val bytes = file.readBytes()
                Base64.encodeToString(bytes, Base64.NO_WRAP)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun formatIsoUtcTime(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // The literal 'Z' in the pattern is only correct once the zone is UTC.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(timestamp))
    }

    private fun mapReadingType(method: String): String {
        val mLower = method.lowercase()
        return when {
            // Checked before "qr", so a method naming both maps to "ocr".
            mLower.contains("ocr") || mLower.contains("ai") || mLower.contains("camera") -> "ocr"
            mLower.contains("qr") -> "qr"
            else -> "manual"
        }
    }

    fun isM3Unit(unitStr: String?): Boolean {
        if (unitStr.isNullOrBlank()) return false
        val u = unitStr.lowercase().trim()
        return u.contains("m^3") || u.contains("m³") || u.contains("m3") || u.contains("cubic")
    }

    fun extractMaxScanLimit(params: Map<String, Any>?): Int {
        if (params == null) return 0
        // The first key present in this order wins. A non-numeric string or any other type yields
        // 0.
        val maxRaw = params["maxScanLimit"] 
            ?: params["max_scan_limit"] 
            ?: params["max_scan_count"] 
            ?: params["maxScanCount"] 
            ?: params["max_limit"]
        return when (maxRaw) {
            is Number -> maxRaw.toInt()
            is String -> maxRaw.toIntOrNull() ?: 0
            else -> 0
        }
    }

    fun extractCurrentScanCount(params: Map<String, Any>?): Int {
        if (params == null) return 0
        val currentRaw = params["current_scan_count"] 
            ?: params["currentScanCount"] 
            ?: params["current_scan"] 
            ?: params["currentScan"] 
            ?: params["scan_count"] 
            ?: params["scanCount"]
        return when (currentRaw) {
            is Number -> currentRaw.toInt()
            is String -> currentRaw.toIntOrNull() ?: 0
            else -> 0
        }
    }

    fun convertReadingToLitersIfNeeded(device: DeviceEntity, rawInput: Double): Double {
        return if (isM3Unit(device.unit)) {
            // With no prior reading, 5.2 becomes 5200 liters while 25000 is kept as liters.
            if (device.lastReading == 0.0) {
                // If it's the first reading, assume standard scales (less than 10k m³ is m³)
                if (rawInput < 10000.0) rawInput * 1000.0 else rawInput
            } else {
                // Last reading is stored in liters, so the input is scaled to whichever
                // interpretation lands closer to it. With last 12500 and input 12.6, m³ gives a
                // gap of 100 and liters a gap of about 12487, so 12600 is returned.
                val expectAsM3Liter = (rawInput * 1000.0) - device.lastReading
                val expectAsLiter = rawInput - device.lastReading
                if (Math.abs(expectAsM3Liter) < Math.abs(expectAsLiter)) {
                    // Treat the input as m³ when that lies closer to the last reading
                    rawInput * 1000.0
                } else {
                    rawInput
                }
            }
        } else {
            rawInput
        }
    }

}

package com.example.data.repository

import com.example.data.local.DeviceEntity
import com.example.data.local.ReadingEntity
import com.example.data.local.WaterMeterDao
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * This file shows part of the WaterMeterRepository class. This part submits a meter reading:
 * it saves the reading locally, updates the device, and uploads it to the server.
 *
 * Members used here but declared elsewhere in the class:
 * suspend fun getApiService(): ApiService
 * private fun mapReadingType(method: String): String
 * fun convertReadingToLitersIfNeeded(device: DeviceEntity, rawInput: Double): Double
 * fun getClientIdFromToken(token: String?): String?
 */
class WaterMeterRepository(private val dao: WaterMeterDao) {

    /**
     * Volatile so that a token set on one IO thread is seen by later calls on other threads.
     */
    @Volatile
    private var currentJwtToken: String? = null

    // ==========================================
    // 2. Reading Submission & Offline Workflow
    // ==========================================

    suspend fun submitReading(
        device: DeviceEntity,
        newReading: Double,
        readingMethod: String,
        photoPath: String?
    ): Result<ReadingEntity> = withContext(Dispatchers.IO) {
        return@withContext try {
            val convertedReading = convertReadingToLitersIfNeeded(device, newReading)
            val prevReading = device.lastReading
            // Measured against the device's cached last reading, e.g. 1500.0 - 1200.0 = 300.0. A
            // reading below the last one gives a negative value.
            val consumption = convertedReading - prevReading
            val timestampMs = System.currentTimeMillis()
            // A new formatter on each call, since SimpleDateFormat is not thread-safe.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            val readingDate = dateFormat.format(Date(timestampMs))

            // Scan count logic
            val currentScanCount = device.currentScanCount
            // The stored scan count is at least 1. Zero or negative counts become 1, and positive
            // counts pass through unchanged.
            val newScanCount = if (currentScanCount <= 0) 1 else currentScanCount
            // Counts as a scan if the method contains "ocr" in any case, or if a photo path is
            // given.
            val isScanEvent = readingMethod.lowercase().contains("ocr") || photoPath != null

            val entity = ReadingEntity(
                deviceId = device.deviceId,
                hwid = device.hwid,
                plantId = device.plantId,
                prevReading = prevReading,
                newReading = convertedReading,
                consumption = consumption,
                readingMethod = readingMethod,
                photoPath = photoPath,
                readingTimestamp = timestampMs,
                syncStatus = "PENDING",
                scanCount = newScanCount
            )

            // Save locally first (offline-first strategy)
            val id = dao.insertReading(entity)
            // The row id returned by the insert is used below to update this reading's sync
            // status.
            val savedEntity = entity.copy(id = id)

            // Update local device status cache
            dao.updateDeviceLastReading(device.deviceId, convertedReading, readingDate)
            if (isScanEvent) {
                dao.updateDeviceScanCount(device.deviceId, newScanCount)
            }

            // Try to trigger immediate direct sync with the backend endpoints
            try {
                // The token is read from the stored session only when no token is cached yet.
                if (currentJwtToken.isNullOrEmpty()) {
                    currentJwtToken = dao.getUserSessionSync()?.token
                }
                val api = getApiService()
                
                val typeStr = mapReadingType(readingMethod)
                
                val plainType = "text/plain".toMediaTypeOrNull()
                val mediaType = "image/*".toMediaTypeOrNull()
                
                val deviceImeiBody = device.hwid.trim().toRequestBody(plainType)
                // Whole values are sent without a decimal part: 1250.0 becomes "1250", while 12.5
                // stays "12.5".
                val readingBody = (if (convertedReading % 1.0 == 0.0) convertedReading.toLong().toString() else convertedReading.toString()).toRequestBody(plainType)
                val typeBody = typeStr.toRequestBody(plainType)
                val remarksText = "Scan via $readingMethod"
                val remarksBody = remarksText.toRequestBody(plainType)
                val clientIdStr = getClientIdFromToken(currentJwtToken)
                val clientIdBody = clientIdStr?.toRequestBody(plainType)
                
                var imagePart: MultipartBody.Part? = null
                if (photoPath != null) {
                    val file = File(photoPath)
                    // A missing or empty photo file means the reading is posted without an image
                    // part.
                    if (file.exists() && file.length() > 0) {
                        val requestFile = file.asRequestBody(mediaType)
                        imagePart = MultipartBody.Part.createFormData("image", file.name, requestFile)
                    }
                }
                
                val response = api.postOfflineReading(
                    deviceImei = deviceImeiBody,
                    reading = readingBody,
                    type = typeBody,
                    remarks = remarksBody,
                    clientId = clientIdBody,
                    image = imagePart
                )

                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.success) {
                        // When the response has no data, the server id is stored as "0".
                        val serverId = (body.data?.deviceId ?: 0).toString()
                        dao.updateReadingSyncStatus(id, "SYNCED", serverId, null)
                        Result.success(savedEntity.copy(syncStatus = "SYNCED", serverId = serverId))
                    } else {
                        val err = body.message ?: "Server error"
                        dao.updateReadingSyncStatus(id, "FAILED", null, err)
                        Result.failure(Exception("API Error: $err"))
                    }
                } else {
                    val errStr = response.errorBody()?.string() ?: response.message()
                    val httpErr = "HTTP ${response.code()}: $errStr"
                    dao.updateReadingSyncStatus(id, "FAILED", null, httpErr)
                    Result.failure(Exception("API Error: $httpErr"))
                }
            } catch (e: Exception) {
                val err = e.localizedMessage ?: "Network exception"
                dao.updateReadingSyncStatus(id, "FAILED", null, err)
                Result.failure(Exception("Sync Error: $err"))
            }
        } catch (e: Exception) {
            // Failures before or during the local save land here. No sync status is written for
            // them.
            Result.failure(e)
        }
    }

}

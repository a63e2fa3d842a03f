package com.example.data.repository

import android.util.Log
import com.example.data.local.DeviceEntity
import com.example.data.local.WaterMeterDao
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext

class WaterMeterRepository(
    private val dao: WaterMeterDao,
) {
    /**
     * Looks up a device by hardware ID, refreshes it from the server and stores the result.
     */
    suspend fun getDeviceByHwid(hwid: String): DeviceEntity? = withContext(Dispatchers.IO) {
        // Exact match on the trimmed ID first. If that fails, the first emission of all devices is
        // scanned case-insensitively, and an empty or silent flow yields no match.
        var device = dao.getDeviceByHwid(hwid.trim())
        if (device == null) {
            val allDevices = dao.getAllDevices().firstOrNull() ?: emptyList()
            device = allDevices.find { it.hwid.equals(hwid.trim(), ignoreCase = true) }
        }
        // First: call GET /device/info-by-hwid/{hwid} to retrieve full device info and current reading
        try {
            val api = getApiService()
            val trimmedHwid = hwid.trim()

            Log.d("DEVICE_INFO_API", "Calling GET device/info-by-hwid/" + trimmedHwid)
            val infoRes = api.getDeviceInfoByHwid(trimmedHwid)
            Log.d("DEVICE_INFO_API", "HTTP Code: " + infoRes.code() + ", isSuccessful: " + infoRes.isSuccessful())

            if (infoRes.isSuccessful()) {
                val infoData = infoRes.body()?.takeIf { it.success }?.data
                if (infoData != null) {
                    Log.d("DEVICE_INFO_API", "API Response Data: " + infoData.toString())
                    Log.d("DEVICE_INFO_API", "Extracted Unit from device/info-by-hwid: '" + infoData.unit + "'")
                    // Unit priority is API value, then stored unit, then "Ltr".
                    val apiUnit = infoData.unit ?: (device?.unit ?: "Ltr")
                    val isM3 = isM3Unit(apiUnit)
                    val rawApiReading = infoData.lastReading?.lastTotalizer ?: (
                        device?.lastReading ?: 0.0
                    )
                    // Cubic-metre readings between 0 and 100000 (both exclusive) are stored as
                    // litres, so 12.5 becomes 12500.0. Larger values, zero and negatives pass
                    // unchanged because they are taken to be in litres already.
                    val apiLastReading = if ((isM3 && rawApiReading > 0.0 && rawApiReading < 100000.0)) (rawApiReading * 1000.0) else rawApiReading
                    val apiLastRecordTime = infoData.lastRecordTime ?: (
                        infoData.lastReading?.scanTime ?: (
                            device?.lastReadingDate ?: ""
                        )
                    )
                    val apiMaxScanLimit = extractMaxScanLimit(infoData.params)
                    val apiCurrentScanCount = extractCurrentScanCount(infoData.params)
                    // Only lastTotalizer counts as a reading here. A record time alone does not
                    // replace the stored value.
                    val hasApiReading = infoData.lastReading?.lastTotalizer != null

                    // If no local device exists yet, build one from the API response
                    if (device == null) {
                        device = DeviceEntity(
                            id = (infoData.deviceId ?: (0)).toString(),
                            plantId = (infoData.plantId ?: (0)).toString(),
                            hwid = infoData.hwid ?: (trimmedHwid),
                            meterSerialNo = "SN-" + ((infoData.deviceId ?: (0))),
                            meterName = infoData.deviceName ?: ("Flow Meter"),
                            meterModel = infoData.deviceTypeName ?: (infoData.deviceFamilyName ?: ("Flow Meter")),
                            pulseMultiplier = listOfNotNull(infoData.departmentName, infoData.plantName, infoData.organizationName).filter({ v -> !v.isBlank() }).joinToString(" • ").ifEmpty { "Main Plant" },
                            lastReading = if (hasApiReading) (apiLastReading) else (device?.lastReading ?: (0.0)),
                            lastReadingDate = apiLastRecordTime,
                            status = (infoData.deviceStatus?.uppercase(Locale.ROOT) ?: ("ACTIVE")),
                            unit = apiUnit,
                            maxScanLimit = apiMaxScanLimit,
                            currentScanCount = apiCurrentScanCount
                        )
                    }

                    // Update existing local device with latest values
                    val finalLastReading = if (hasApiReading) apiLastReading else (device?.lastReading ?: (0.0))
                    // An empty API time keeps the stored date rather than clearing it.
                    val finalLastRecordDate = if (apiLastRecordTime.isEmpty()) (device.lastReadingDate) else (apiLastRecordTime)
                    // A count of zero or less keeps the stored count. maxScanLimit, by contrast,
                    // is always overwritten with the parsed value.
                    val finalCurrentScanCount = if (apiCurrentScanCount > 0) (apiCurrentScanCount) else (device.currentScanCount)
                    val updatedDevice = device.copy(
                        lastReading = finalLastReading,
                        lastReadingDate = finalLastRecordDate,
                        unit = apiUnit,
                        maxScanLimit = apiMaxScanLimit,
                        currentScanCount = finalCurrentScanCount
                    )
                    dao.insertDevices(listOf(updatedDevice))
                    device = updatedDevice
                    return@withContext updatedDevice
                }
            }

            // This runs when the HTTP call fails, and also when a successful response has success
            // false or no data. In the second case errorBody() is null, so message() is logged.
            val errBody = infoRes.errorBody()?.string() ?: (infoRes.message())
            Log.w("DEVICE_INFO_API", "GET device/info-by-hwid error response: " + (errBody) + ". Falling back to mobile/device-details...")

            // Fallback to mobile/device-details
            val detailRes = api.getDeviceDetailsByHwid(trimmedHwid)
            if (detailRes.isSuccessful()) {
                val deviceDetails = detailRes.body()?.takeIf { it.success }?.data
                if (deviceDetails != null) {
                    val apiUnit = deviceDetails.unit ?: (device?.unit ?: "Ltr")
                    val isM3 = isM3Unit(apiUnit)
                    val rawTotalizer = deviceDetails.lastRecord?.total
                        ?: (deviceDetails.lastReadingInfo?.lastTotalizer)
                        ?: (deviceDetails.totalizerReading)
                        ?: (deviceDetails.lastRecordValue)
                        ?: (0.0)
                    val parsedLastReading = if ((isM3 && rawTotalizer > 0.0 && rawTotalizer < 100000.0)) (rawTotalizer * 1000.0) else rawTotalizer
                    // True if any of the four sources is present. When none is, the stored reading
                    // is kept instead of the 0.0 default.
                    val hasReading = deviceDetails.lastRecord?.total != null ||
                            deviceDetails.lastReadingInfo?.lastTotalizer != null ||
                            deviceDetails.totalizerReading != null ||
                            deviceDetails.lastRecordValue != null

                    // If no local device exists yet, build one from the API response
                    if (device == null) {
                        device = DeviceEntity(
                            id = deviceDetails.deviceId.toString(),
                            plantId = (deviceDetails.plantId ?: (0)).toString(),
                            hwid = deviceDetails.hwid,
                            meterSerialNo = "SN-" + deviceDetails.deviceId,
                            meterName = deviceDetails.deviceName ?: ("Flow Meter"),
                            meterModel = deviceDetails.deviceType ?: ("Flow Meter"),
                            pulseMultiplier = listOfNotNull(deviceDetails.departmentName, deviceDetails.introduction, deviceDetails.plantName).filter({ v -> !v.isBlank() }).joinToString(" • ").ifEmpty { "Main Plant" },
                            lastReading = if (hasReading) (parsedLastReading) else (device?.lastReading ?: (0.0)),
                            lastReadingDate = deviceDetails.lastRecordTime ?: "",
                            status = (deviceDetails.deviceStatus?.uppercase(Locale.ROOT) ?: ("ACTIVE")),
                            unit = apiUnit
                        )
                    }

                    // Update existing local device with latest values
                    val finalLastReading = if (hasReading) parsedLastReading else (device?.lastReading ?: (0.0))
                    // This path refreshes only the reading and unit. For an existing device, the
                    // stored date and scan counts stay as they were.
                    val updatedDevice = device.copy(
                        lastReading = finalLastReading,
                        unit = apiUnit
                    )
                    dao.insertDevices(listOf(updatedDevice))
                    device = updatedDevice
                    return@withContext updatedDevice
                }
            }
        } catch (e: Exception) {
            Log.e("DEVICE_INFO_API", "Exception calling GET device/info-by-hwid/{hwid}: " + (e.localizedMessage), e)
            e.printStackTrace()
        }
        // Null only when no local row matched and neither call produced data.
        device
    }

}

/*
 * Links the local Room store to the meter server for the app: it passes the DAO's flows through
 * unchanged, copies plants and devices from the server into the database, refreshes single devices
 * by hardware ID and records meter readings. Two fields hold shared state, currentJwtToken and
 * currentServerBaseUrl. The auth interceptor reads the token through getJwtToken, and
 * getApiService reloads both from the stored session on every call before building a Retrofit
 * service on one shared OkHttp client. Network calls carry a token only after a session has been
 * saved, and login does this by delegating to WaterMeterRepositoryLoginProxy. A reading is always
 * inserted as PENDING first and then marked SYNCED or FAILED after the upload; syncPendingReadings
 * later uploads whatever dao.getPendingReadings returns.
 */
package com.example.data.repository

import android.content.Context
import android.util.Base64
import android.util.Log
import com.example.data.local.AppDatabase
import com.example.data.local.DeviceEntity
import com.example.data.local.PlantEntity
import com.example.data.local.ReadingEntity
import com.example.data.local.UserSessionEntity
import com.example.data.local.WaterMeterDao
import com.example.data.remote.ApiService
import com.example.data.remote.AuthInterceptor
import com.example.data.remote.ScanCountUpdateRequest
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The context is used only to open the database and is not kept as a property.
 */
class WaterMeterRepository(context: Context) {

    private val db = AppDatabase.getDatabase(context)
    /**
     * Because it is internal, code elsewhere in the module can use dao, as can
     * WaterMeterRepositoryLoginProxy, which receives this repository.
     */
    internal val dao = db.waterMeterDao()

    // JWT attached to requests; loaded from the stored session when missing; cleared on logout
    @Volatile
    internal var currentJwtToken: String? = null

    // Retrofit base URL; replaced by the stored session's server URL when one is set
    internal var currentServerBaseUrl: String = "https://meter-server.example/api/"

    /**
     * KotlinJsonAdapterFactory lets Moshi map Kotlin classes by reflection; this one instance also
     * backs the Retrofit converter in getApiService.
     */
    internal val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * The client is built lazily on the first getApiService call, and every Retrofit instance
     * built later shares it. The auth interceptor is given a function instead of a token value, so
     * each read goes through getJwtToken at the time the interceptor calls it.
     */
    private val okHttpClient: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor().apply {
            // BASIC logs only the request and response lines, with method, URL, status code and
            // body size; it does not log headers or bodies.
            level = HttpLoggingInterceptor.Level.BASIC
        }
        OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor { getJwtToken() })
            .addInterceptor(logging)
            .build()
    }

    // Returns the current token, blocking to load it from the stored session if it is missing
    private fun getJwtToken(): String? {
        // An empty token counts as missing, so a stored empty token makes every call read the
        // database again.
        if (currentJwtToken.isNullOrEmpty()) {
            // runBlocking holds the calling thread, which is whichever thread the interceptor runs
            // on, until the session read on the IO dispatcher finishes.
            runBlocking(Dispatchers.IO) {
                currentJwtToken = dao.getUserSessionSync()?.token
            }
        }
        // This stays null when no session is stored.
        return currentJwtToken
    }

    /**
     * These five flows come straight from the DAO, and the repository adds no mapping or
     * filtering.
     */
    val userSession: Flow<UserSessionEntity?> = dao.getUserSession()
    val pendingCount: Flow<Int> = dao.getPendingCount()
    val plants: Flow<List<PlantEntity>> = dao.getAllPlants()
    val devices: Flow<List<DeviceEntity>> = dao.getAllDevices()
    val allReadings: Flow<List<ReadingEntity>> = dao.getAllReadings()

    // Builds an ApiService using the stored session's token and server URL, if present
    internal suspend fun getApiService(): ApiService {
        // The session is read on every call, so a token or URL saved by login or updateServerUrl
        // takes effect on the next request. A null or empty field in the session leaves the
        // in-memory value as it was.
        val cached = dao.getUserSessionSync()
        if (cached != null) {
            if (!cached.token.isNullOrEmpty()) {
                currentJwtToken = cached.token
            }
            if (!cached.serverUrl.isNullOrEmpty()) {
                currentServerBaseUrl = cached.serverUrl
            }
        }

        val formattedUrl = if (currentServerBaseUrl.endsWith("/")) currentServerBaseUrl else "$currentServerBaseUrl/"
        
        // Each call builds a new Retrofit instance and service, but they all share the lazily
        // built okHttpClient.
        val retrofit = Retrofit.Builder()
            .baseUrl(formattedUrl)
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()

        return retrofit.create(ApiService::class.java)
    }

    // Switches the base URL and stores it in the saved session, if there is one
    suspend fun updateServerUrl(url: String) {
        // The in-memory URL changes even when no session is stored, and in that case nothing is
        // saved.
        currentServerBaseUrl = url
        val session = dao.getUserSessionSync() ?: return
        dao.saveUserSession(session.copy(serverUrl = url))
    }

    // Logs in on the IO dispatcher
    suspend fun login(username: String, password: String): Result<UserSessionEntity> = withContext(Dispatchers.IO) {
        // Each login builds a new proxy around this repository.
        WaterMeterRepositoryLoginProxy(this@WaterMeterRepository).login(username, password)
    }

    /**
     * Reads the plant list, then the devices of each plant, and replaces the stored plants and
     * devices. Per-plant errors are swallowed. A failure result comes only from the plant request
     * or from database calls outside the per-plant try.
     */
    suspend fun fetchPlantsAndDevicesFromApi(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val service = getApiService()
            val plantsUrl = "plant/all-plants"
            val plantsResponse = service.getPlantsList(plantsUrl)
            
            var plantList: List<com.example.data.remote.PlantDataApi> = emptyList()
            // The list is used only when the response is 2xx and the body's success flag is true;
            // any other response leaves the list empty.
            if (plantsResponse.isSuccessful && plantsResponse.body()?.success == true) {
                plantList = plantsResponse.body()?.data ?: emptyList()
            }

            // Without plants from the server the stored data is kept as it is
            if (plantList.isEmpty()) {
                return@withContext Result.success(Unit)
            }
            // Both tables are cleared before any device request. Devices of a plant whose request
            // fails or throws are therefore not present after the sync.
            dao.clearPlants()
            dao.clearDevices()

            val finalDevicesList = mutableListOf<DeviceEntity>()
            val dynamicPlantsList = mutableListOf<PlantEntity>()

            // Only plants whose device response succeeds get an entry, so the second loop falls
            // back to 0 for the others.
            val plantDeviceCounts = mutableMapOf<String, Int>()

            for (plant in plantList) {
                val plantId = plant.plantId.toString()
                val orgId = plant.organizationId ?: 125
                val plantIdRaw = plant.plantId
                try {
                    val devicesResponse = service.getDeviceDetails(orgId, plantIdRaw)

                    if (devicesResponse.isSuccessful && devicesResponse.body()?.success == true) {
                        val allDevs = devicesResponse.body()?.data ?: emptyList()
                        // Only devices of family 13 are kept
                        val filteredDevs = allDevs.filter {
                            (it.deviceFamilyId == 13) || (it.deviceFamily == "13") || (it.deviceFamily?.trim() == "13")
                        }
                        // The count is taken after the family filter, so deviceCount covers only
                        // the devices that are stored.
                        plantDeviceCounts[plantId] = filteredDevs.size

                        filteredDevs.forEach { dev ->
                            val deviceIdText = dev.deviceId.toString()
                            val cached = dao.getDeviceByHwid(dev.hwid)

                            // The unit comes from the device first, then from the plant, then
                            // defaults to "Ltr".
                            val unit = dev.unit ?: plant.unit ?: "Ltr"
                            val isM3 = isM3Unit(unit)
                            
                            // The first non-null of four server fields is used. For example, with
                            // unit "m³" and lastRecord.total 12.5, the reading becomes 12500.0; a
                            // reading of 0.0 or below is never multiplied.
                            val reading = dev.lastRecord?.total 
                                ?: dev.lastReadingInfo?.lastTotalizer 
                                ?: dev.totalizerReading 
                                ?: dev.lastRecordValue 
                                ?: 0.0

                            // Cubic metre readings are stored in litres
                            var lastReading = if (isM3 && reading > 0.0) reading * 1000.0 else reading
                            
                            // Without any reading from the server the cached value is kept
                            val hasFreshData = dev.lastRecord?.total != null || dev.lastReadingInfo?.lastTotalizer != null || dev.totalizerReading != null || dev.lastRecordValue != null
                            // The test is for null, not zero, so a server value of 0.0 counts as
                            // fresh data and replaces the cached value.
                            if (!hasFreshData) {
                                lastReading = cached?.lastReading ?: 0.0
                            }

                            // The date source order is lastRecord.time, then scanTime, then
                            // lastRecordTime. Below, only the first 10 characters are kept; a
                            // shorter string, including the "" fallback, uses the cached date or
                            // "".
                            val lastReadingDate = dev.lastRecord?.time 
                                ?: dev.lastReadingInfo?.scanTime 
                                ?: dev.lastRecordTime 
                                ?: ""

                            val deviceId = dev.deviceId
                            val params = listOf(dev.departmentName, dev.introduction, dev.plantName)
                            // Non-blank parts are joined with " • ". For example, department
                            // "Pump", a null introduction and plant "North" give "Pump • North";
                            // if all three are blank, "Main Plant" is used.
                            val joined = params.filterNotNull().filter { it.isNotBlank() }.joinToString(" • ")
                            val loc = if (joined.isEmpty()) "Main Plant" else joined

                            // The serial number is built from the device ID, so 42 becomes
                            // "SN-42". The device's own plantId is preferred over the plant being
                            // looped, and the status is uppercased, defaulting to "ACTIVE".
                            val device = DeviceEntity(
                                deviceId = deviceIdText,
                                plantId = (dev.plantId ?: plant.plantId).toString(),
                                hwid = dev.hwid,
                                serialNumber = "SN-${deviceId}",
                                meterModel = dev.deviceType ?: "Flow Meter",
                                locationTag = loc,
                                lastReading = lastReading,
                                lastReadingDate = if (lastReadingDate.length >= 10) lastReadingDate.substring(0, 10) else (cached?.lastReadingDate ?: ""),
                                status = dev.deviceStatus?.uppercase() ?: "ACTIVE",
                                unit = unit
                            )
                            // Devices are collected across all plants and inserted in one batch
                            // after both loops.
                            finalDevicesList.add(device)
                        }
                    }
                } catch (e: Exception) {
                    // A failing plant is skipped and the sync goes on with the next one
                    e.printStackTrace()
                }
            }

            // This loop covers every plant from the server, including plants whose device request
            // failed, so all of them are stored.
            for (plant in plantList) {
                val plantId = plant.plantId.toString()
                val plantWithDevices = PlantEntity(
                    plantId = plantId,
                    plantName = plant.plantName,
                    plantCode = plant.subdomain ?: "PLANT_${plant.plantId}",
                    location = plant.address ?: plant.organizationName ?: "Main Location",
                    deviceCount = plantDeviceCounts[plantId] ?: 0
                )
                dynamicPlantsList.add(plantWithDevices)
            }

            // Plants are always inserted at this point, and devices only when at least one was
            // collected.
            dao.insertPlants(dynamicPlantsList)
            if (finalDevicesList.isNotEmpty()) {
                dao.insertDevices(finalDevicesList)
            }

            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Only the token and the stored session are cleared; currentServerBaseUrl keeps its value.
     * Afterwards getJwtToken finds no session and returns null.
     */
    suspend fun logout() {
        withContext(Dispatchers.IO) {
            currentJwtToken = null
            dao.clearUserSession()
        }
    }

    fun getDevicesForPlant(plantId: String): Flow<List<DeviceEntity>> = dao.getDevicesForPlant(plantId)

    /**
     * Looks up a device by hardware ID, refreshes it from the server and stores the result.
     */
    suspend fun getDeviceByHwid(hwid: String): DeviceEntity? = withContext(Dispatchers.IO) {
        // The exact lookup uses the trimmed ID. If it finds nothing, a case-insensitive scan of
        // all devices runs, so "abc12" can match a stored "ABC12".
        var device = dao.getDeviceByHwid(hwid.trim())
        if (device == null) {
            // firstOrNull takes only the first list the flow emits and then stops collecting.
            val allDevices = dao.getAllDevices().firstOrNull() ?: emptyList()
            device = allDevices.find { it.hwid.equals(hwid.trim(), ignoreCase = true) }
        }
        // First: call GET /device/info-by-hwid/{hwid} to retrieve full device info and current reading
        try {
            val api = getApiService()
            val trimmedHwid = hwid.trim()

            Log.d("DEVICE_INFO_API", "Calling GET device/info-by-hwid/$trimmedHwid")
            val infoRes = api.getDeviceInfoByHwid(trimmedHwid)
            Log.d("DEVICE_INFO_API", "HTTP Code: ${infoRes.code()}, isSuccessful: ${infoRes.isSuccessful}")

            if (infoRes.isSuccessful) {
                // A 2xx response whose success flag is false, or whose data is null, goes on to
                // the fallback endpoint below.
                val infoData = infoRes.body()?.takeIf { it.success }?.data
                if (infoData != null) {
                    Log.d("DEVICE_INFO_API", "API Response Data: $infoData")
                    Log.d("DEVICE_INFO_API", "Extracted Unit from device/info-by-hwid: '${infoData.unit}'")
                    val apiUnit = infoData.unit ?: device?.unit ?: "Ltr"
                    val isM3 = isM3Unit(apiUnit)
                    val rawApiReading = infoData.lastReading?.lastTotalizer ?: device?.lastReading ?: 0.0
                    // The value is multiplied only when the unit is m³ and the value lies strictly
                    // between 0 and 100000. For example, 250.0 becomes 250000.0, while 150000.0 is
                    // left as it is.
                    val apiLastReading = if (isM3 && rawApiReading > 0.0 && rawApiReading < 100000.0) rawApiReading * 1000.0 else rawApiReading
                    // The time comes from the API's lastRecordTime, then its scanTime, then the
                    // stored date, then "".
                    val apiLastRecordTime = infoData.lastRecordTime ?: infoData.lastReading?.scanTime ?: device?.lastReadingDate ?: ""
                    // Both values fall back to 0 when params is null or holds no matching key.
                    val apiMaxScanLimit = extractMaxScanLimit(infoData.params)
                    val apiCurrentScanCount = extractCurrentScanCount(infoData.params)
                    // Only lastTotalizer counts as a reading here. If it is null, the stored
                    // reading is kept even though apiLastReading holds a fallback value.
                    val hasApiReading = infoData.lastReading?.lastTotalizer != null

                    // If no local device exists yet, build one from the API response
                    if (device == null) {
                        device = DeviceEntity(
                            deviceId = (infoData.deviceId ?: 0).toString(),
                            plantId = (infoData.plantId ?: 0).toString(),
                            hwid = infoData.hwid ?: trimmedHwid,
                            serialNumber = "SN-${infoData.deviceId ?: 0}",
                            meterModel = infoData.deviceTypeName ?: infoData.deviceFamilyName ?: "Flow Meter",
                            locationTag = listOfNotNull(infoData.departmentName, infoData.plantName, infoData.organizationName).filter { !it.isBlank() }.joinToString(" • ").ifEmpty { "Main Plant" },
                            lastReading = if (hasApiReading) apiLastReading else device?.lastReading ?: 0.0,
                            lastReadingDate = apiLastRecordTime,
                            status = infoData.deviceStatus?.uppercase(Locale.ROOT) ?: "ACTIVE",
                            unit = apiUnit,
                            maxScanLimit = apiMaxScanLimit,
                            currentScanCount = apiCurrentScanCount
                        )
                    }

                    // Update existing local device with latest values
                    val finalLastReading = if (hasApiReading) apiLastReading else device.lastReading
                    // An empty API time keeps the stored date. The scan count is replaced only
                    // when the API value is positive, so a server 0 never resets the local count.
                    // maxScanLimit is always replaced, so missing params write 0.
                    val finalLastRecordDate = if (apiLastRecordTime.isEmpty()) device.lastReadingDate else apiLastRecordTime
                    val finalCurrentScanCount = if (apiCurrentScanCount > 0) apiCurrentScanCount else device.currentScanCount
                    val updatedDevice = device.copy(
                        lastReading = finalLastReading,
                        lastReadingDate = finalLastRecordDate,
                        unit = apiUnit,
                        maxScanLimit = apiMaxScanLimit,
                        currentScanCount = finalCurrentScanCount
                    )
                    // The refreshed device is written back with the same list insert that the bulk
                    // sync uses.
                    dao.insertDevices(listOf(updatedDevice))
                    return@withContext updatedDevice
                }
            }

            // This point is reached after a non-2xx response, a false success flag or null data.
            // For a 2xx response errorBody is null, so the status message is logged instead.
            val errBody = infoRes.errorBody()?.string() ?: infoRes.message()
            Log.w("DEVICE_INFO_API", "GET device/info-by-hwid error response: $errBody. Falling back to mobile/device-details...")

            // Fallback to mobile/device-details
            val detailRes = api.getDeviceDetailsByHwid(trimmedHwid)
            if (detailRes.isSuccessful) {
                val deviceDetails = detailRes.body()?.takeIf { it.success }?.data
                if (deviceDetails != null) {
                    val apiUnit = deviceDetails.unit ?: device?.unit ?: "Ltr"
                    val isM3 = isM3Unit(apiUnit)
                    val rawTotalizer = deviceDetails.lastRecord?.total
                        ?: deviceDetails.lastReadingInfo?.lastTotalizer
                        ?: deviceDetails.totalizerReading
                        ?: deviceDetails.lastRecordValue
                        ?: 0.0
                    // The same bounds as above apply, so a raw 50.0 m³ value becomes 50000.0.
                    val parsedLastReading = if (isM3 && rawTotalizer > 0.0 && rawTotalizer < 100000.0) rawTotalizer * 1000.0 else rawTotalizer
                    // Any one of the four fields being non-null counts as a server reading, even
                    // when its value is 0.0.
                    val hasReading = deviceDetails.lastRecord?.total != null ||
                            deviceDetails.lastReadingInfo?.lastTotalizer != null ||
                            deviceDetails.totalizerReading != null ||
                            deviceDetails.lastRecordValue != null

                    // If no local device exists yet, build one from the API response
                    if (device == null) {
                        device = DeviceEntity(
                            deviceId = deviceDetails.deviceId.toString(),
                            plantId = (deviceDetails.plantId ?: 0).toString(),
                            hwid = deviceDetails.hwid,
                            serialNumber = "SN-" + deviceDetails.deviceId,
                            meterModel = deviceDetails.deviceType ?: "Flow Meter",
                            locationTag = listOfNotNull(deviceDetails.departmentName, deviceDetails.introduction, deviceDetails.plantName).filter { !it.isBlank() }.joinToString(" • ").ifEmpty { "Main Plant" },
                            lastReading = if (hasReading) parsedLastReading else device?.lastReading ?: 0.0,
                            lastReadingDate = deviceDetails.lastRecordTime ?: "",
                            status = deviceDetails.deviceStatus?.uppercase(Locale.ROOT) ?: "ACTIVE",
                            unit = apiUnit
                        )
                    }

                    // Update existing local device with latest values
                    val finalLastReading = if (hasReading) parsedLastReading else device.lastReading
                    // Only the reading and the unit come from this endpoint; the date and scan
                    // counts stay as stored.
                    val updatedDevice = device.copy(
                        lastReading = finalLastReading,
                        unit = apiUnit
                    )
                    dao.insertDevices(listOf(updatedDevice))
                    return@withContext updatedDevice
                }
            }
        } catch (e: Exception) {
            // An exception from either endpoint, or from the insert, ends the refresh, and the
            // method returns whatever device holds at that point.
            Log.e("DEVICE_INFO_API", "Exception calling GET device/info-by-hwid/{hwid}: ${e.localizedMessage}", e)
            e.printStackTrace()
        }
        // When neither endpoint yields data, this is the local match, or null if none was found.
        device
    }

    /**
     * NO_WRAP gives a single-line string with no newlines. A null or blank path, a missing file or
     * a read error all give null.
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
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // zone is fixed to UTC and the trailing Z is literal text.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(timestamp))
    }

    /**
     * Matching is by case-insensitive substring, and OCR is checked first. For example, "Camera"
     * gives "ocr", "QR code" gives "qr" and "Typed" gives "manual"; because "ai" is checked as a
     * substring, any method containing those letters maps to "ocr".
     */
    private fun mapReadingType(method: String): String {
        val mLower = method.lowercase()
        return when {
            mLower.contains("ocr") || mLower.contains("ai") || mLower.contains("camera") -> "ocr"
            mLower.contains("qr") -> "qr"
            else -> "manual"
        }
    }

    /**
     * Matching is by case-insensitive substring on the trimmed text, so "M3", "m³" and "Cubic
     * metre" give true, while "Ltr", null and blank give false.
     */
    fun isM3Unit(unitStr: String?): Boolean {
        if (unitStr.isNullOrBlank()) return false
        val u = unitStr.lowercase().trim()
        return u.contains("m^3") || u.contains("m³") || u.contains("m3") || u.contains("cubic")
    }

    /**
     * Keys are tried in order and the first non-null value wins. A number is truncated, so 12.7
     * gives 12. A string must parse as an integer, so "12" gives 12 but "12.5" gives 0. A
     * non-numeric value under an earlier key stops the search and yields 0.
     */
    fun extractMaxScanLimit(params: Map<String, Any?>?): Int {
        if (params == null) return 0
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

    /**
     * This follows the same rules as extractMaxScanLimit over six keys, so a Number, an integer
     * string or anything else gives its int, the parsed value or 0.
     */
    fun extractCurrentScanCount(params: Map<String, Any?>?): Int {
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

    /**
     * With a last reading of 0, input 12.5 gives 12500.0 and input 25000 stays 25000. Otherwise
     * the scale closer to the last reading wins: with a last reading of 12000, input 12.3 gives
     * 12300 (difference 300, against about 11988 as litres), and input 12350 stays 12350. A tie
     * keeps the raw input.
     */
    fun convertReadingToLitersIfNeeded(device: DeviceEntity, rawInput: Double): Double {
        return if (isM3Unit(device.unit)) {
            if (device.lastReading == 0.0) {
                // If it's the first reading, assume standard scales (less than 10k m³ is m³)
                if (rawInput < 10000.0) rawInput * 1000.0 else rawInput
            } else {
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

    // ==========================================
    // Reading Submission & Offline Workflow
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
            // Consumption is not checked, so an input below the previous reading gives a negative
            // difference.
            val consumption = convertedReading - prevReading
            val timestampMs = System.currentTimeMillis()
            // This date uses the device's default locale and time zone in "yyyy-MM-dd HH:mm" form
            // and is written only to the device cache.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            val readingDate = dateFormat.format(Date(timestampMs))

            // Scan count logic
            val currentScanCount = device.currentScanCount
            // A count of 0 or below becomes 1, and any other count is passed on unchanged; for
            // example, 0 becomes 1 and 5 stays 5.
            val newScanCount = if (currentScanCount <= 0) 1 else currentScanCount
            // An event counts as a scan when the method contains "ocr" or when any photo path is
            // given, whether or not the file exists.
            val isScanEvent = readingMethod.lowercase().contains("ocr") || photoPath != null

            val entity = ReadingEntity(
                deviceId = device.deviceId,
                hwid = device.hwid,
                plantId = device.plantId,
                prevReading = prevReading,
                newReading = convertedReading,
                diffReading = consumption,
                readingMethod = readingMethod,
                photoPath = photoPath,
                timestamp = timestampMs,
                syncStatus = "PENDING",
                scanCount = newScanCount
            )

            // Save locally first (offline-first strategy)
            val id = dao.insertReading(entity)
            // The row ID returned by the insert is the key that every later sync status update
            // uses.
            val savedEntity = entity.copy(id = id)

            // Update local device status cache
            dao.updateDeviceLastReading(device.deviceId, convertedReading, readingDate)
            // The device's last reading is updated before any network call, so it changes even
            // when the upload fails.
            if (isScanEvent) {
                dao.updateDeviceScanCount(device.deviceId, newScanCount)
            }

            // Try to trigger immediate direct sync with the backend endpoints
            try {
                if (currentJwtToken.isNullOrEmpty()) {
                    currentJwtToken = dao.getUserSessionSync()?.token
                }
                val api = getApiService()
                
                val typeStr = mapReadingType(readingMethod)
                
                val plainType = "text/plain".toMediaTypeOrNull()
                val mediaType = "image/*".toMediaTypeOrNull()
                
                val deviceImeiBody = device.hwid.trim().toRequestBody(plainType)
                // Whole numbers are sent without a decimal part, so 12500.0 is sent as "12500" and
                // 12.5 as "12.5".
                val readingBody = (if (convertedReading % 1.0 == 0.0) convertedReading.toLong().toString() else convertedReading.toString()).toRequestBody(plainType)
                val typeBody = typeStr.toRequestBody(plainType)
                val remarksText = "Scan via $readingMethod"
                val remarksBody = remarksText.toRequestBody(plainType)
                // clientIdBody is null when no client ID can be read from the token.
                val clientIdStr = getClientIdFromToken(currentJwtToken)
                val clientIdBody = clientIdStr?.toRequestBody(plainType)
                
                var imagePart: MultipartBody.Part? = null
                if (photoPath != null) {
                    val file = File(photoPath)
                    // A photo is attached under the form name "image" only when the file exists
                    // and is not empty.
                    if (file.exists() && file.length() > 0) {
                        val requestFile = file.asRequestBody(mediaType)
                        imagePart = MultipartBody.Part.createFormData("image", file.name, requestFile)
                    }
                }
                
                val response = api.postOfflineReading(
                    hwid = deviceImeiBody,
                    totalizer = readingBody,
                    source = typeBody,
                    remarks = remarksBody,
                    clientId = clientIdBody,
                    image = imagePart
                )

                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.success) {
                        // The stored server ID is taken from the response's deviceId, and "0" is
                        // stored when it is missing.
                        val serverId = (body.data?.deviceId ?: 0).toString()
                        dao.updateReadingSyncStatus(id, "SYNCED", serverId, null)
                        Result.success(savedEntity.copy(syncStatus = "SYNCED", serverReadingId = serverId))
                    } else {
                        val err = body.message ?: "Server error"
                        dao.updateReadingSyncStatus(id, "FAILED", null, err)
                        Result.failure(Exception("API Error: $err"))
                    }
                } else {
                    val errStr = response.errorBody()?.string() ?: response.message()
                    // A non-2xx response records the error body, or else the status message, as
                    // "HTTP code: text".
                    val httpErr = "HTTP ${response.code()}: $errStr"
                    dao.updateReadingSyncStatus(id, "FAILED", null, httpErr)
                    Result.failure(Exception("API Error: $httpErr"))
                }
            } catch (e: Exception) {
                // The reading stays saved locally and is marked FAILED, yet the caller still
                // receives a failure result.
                val err = e.localizedMessage ?: "Network exception"
                dao.updateReadingSyncStatus(id, "FAILED", null, err)
                Result.failure(Exception("Sync Error: $err"))
            }
        } catch (e: Exception) {
            // This catch covers errors before or during the local insert, when no sync status has
            // been written yet.
            Result.failure(e)
        }
    }

    /**
     * Sync all pending offline readings to the backend.
     * Iterates sequentially, updates the local sync status, and returns (successCount, failCount).
     */
    suspend fun syncPendingReadings(): Pair<Int, Int> = withContext(Dispatchers.IO) {
        // With nothing pending, the method returns (0, 0) before building a service.
        val pending = dao.getPendingReadings()
        if (pending.isEmpty()) return@withContext Pair(0, 0)

        var successCount = 0
        var failCount = 0

        // Ensure token is loaded
        if (currentJwtToken.isNullOrEmpty()) {
            val session = dao.getUserSessionSync()
            currentJwtToken = session?.token
        }

        // This call sits outside the per-reading try, so an exception here reaches the caller
        // instead of being counted.
        val api = getApiService()

        // Readings are handled one at a time, and a failure only increments failCount before the
        // loop moves on. The two counts add up to the number of pending readings.
        pending.forEach { reading ->
            try {
                // Prepare mapping strings
                val readingSource = mapReadingType(reading.readingMethod)
                val mediaTypePlainText = "text/plain".toMediaTypeOrNull()

                // Text fields
                val hwidPart = reading.hwid.trim().toRequestBody(mediaTypePlainText)
                // The number is formatted as in submitReading, so 300.0 is sent as "300".
                val totalizerVal = if (reading.newReading % 1.0 == 0.0) {
                    reading.newReading.toLong().toString()
                } else {
                    reading.newReading.toString()
                }
                val totalizerPart = totalizerVal.toRequestBody(mediaTypePlainText)
                val sourcePart = readingSource.toRequestBody(mediaTypePlainText)
                // The remarks text differs from the "Scan via" text that submitReading sends.
                val remarksPart = "Synced reading via ${reading.readingMethod}".toRequestBody(mediaTypePlainText)

                // Client Id extraction
                val clientIdStr = getClientIdFromToken(currentJwtToken)
                val clientIdPart = clientIdStr?.toRequestBody(mediaTypePlainText)

                // Optional file
                var imagePart: MultipartBody.Part? = null
                reading.photoPath?.let { path ->
                    val file = File(path)
                    if (file.exists() && file.length() > 0) {
                        val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
                        imagePart = MultipartBody.Part.createFormData("image", file.name, requestFile)
                    }
                }

                // Execute API call
                val response = api.postOfflineReading(
                    hwid = hwidPart,
                    totalizer = totalizerPart,
                    source = sourcePart,
                    remarks = remarksPart,
                    clientId = clientIdPart,
                    image = imagePart
                )

                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    if (body.success) {
                        val serverId = (body.data?.deviceId ?: 0).toString()
                        dao.updateReadingSyncStatus(reading.id, "SYNCED", serverId, null)
                        successCount++
                    } else {
                        val errMsg = body.message ?: "Sync error"
                        dao.updateReadingSyncStatus(reading.id, "FAILED", null, errMsg)
                        failCount++
                    }
                } else {
                    // Unlike submitReading, this path records the HTTP status message and not the
                    // error body.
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
                // The server response is returned unchecked. On an exception, the try expression's
                // value is the Int that Log.e returns.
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
        // This overload has no withContext, so it runs in the caller's coroutine context.
        dao.updateDeviceScanCount(deviceId, newCount)
    }

    fun getClientIdFromToken(token: String?): String? {
        if (token.isNullOrBlank()) return null
        return try {
            // JWT is base64 payload between the first and second dots
            val parts = token.split(".")
            // Only the second segment is decoded, so for "a.b.c" that is "b"; a token without a
            // dot gives null.
            if (parts.size >= 2) {
                var base64 = parts[1]
                // convert base64url to the standard alphabet and restore the padding
                base64 = base64.replace('-', '+').replace('_', '/')
                // A remainder of 2 or 3 is padded up to a multiple of four, and 0 needs no
                // padding. With a remainder of 1 no padding is added, and if Base64.decode then
                // throws, the catch below returns null.
                when (base64.length % 4) {
                    2 -> base64 += "=="
                    3 -> base64 += "="
                }
                val decoded = Base64.decode(base64, Base64.DEFAULT)
                val payloadStr = String(decoded, Charsets.UTF_8)
                val payloadJson = JSONObject(payloadStr)
                
                // Extract client ID from multiple possible payload fields
                val clientId = if (payloadJson.has("client_id") && !payloadJson.isNull("client_id")) {
                    // optString turns a numeric claim into text, so 42 becomes "42".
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

                // A blank value, or the literal text "null", is treated as no client ID.
                if (!clientId.isNullOrBlank() && clientId != "null") clientId else null
            } else null
        } catch (e: Exception) {
            Log.e("WaterMeterRepo", "Error decoding client_id from JWT token: ${e.message}")
            null
        }
    }
}

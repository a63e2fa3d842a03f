package com.example.data.repository

import com.example.data.local.DeviceEntity
import com.example.data.local.PlantEntity
import com.example.data.local.ReadingEntity
import com.example.data.local.WaterMeterDao
import com.example.data.remote.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

class WaterMeterRepository(
    private val dao: WaterMeterDao,
    private var apiService: ApiService,
    private val apiServiceDownload: ApiService,
    private val context: android.content.Context
) {
    // JWT of the current session; cleared on logout
    @Volatile
    var currentJwtToken: String? = null

    val plants: Flow<List<PlantEntity>> = dao.getAllPlants()
    val devices: Flow<List<DeviceEntity>> = dao.getAllDevices()
    val allReadings: Flow<List<ReadingEntity>> = dao.getAllReadings()

    /**
     * Replaces the stored plants and devices with the server's lists, one device request per
     * plant, and reports errors as a failed Result instead of throwing.
     */
    suspend fun fetchPlantsAndDevicesFromApi(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val service = getApiService()
            val plantsUrl = "https://meters.example/api/plant/all-plants"
            val plantsResponse = service.getPlantsList(plantsUrl)
            
            var plantList: List<com.example.data.remote.PlantDataApi> = emptyList()
            // A failed response or a success flag that is not true counts as an empty plant list,
            // so the early return below leaves the tables untouched.
            if (plantsResponse.isSuccessful && plantsResponse.body()?.success == true) {
                plantList = plantsResponse.body()?.data ?: emptyList()
            }

            // Without plants from the server the stored data is kept as it is
            if (plantList.isEmpty()) {
                return@withContext Result.success(Unit)
            }
            // From here on both tables are emptied, so a plant whose device request fails ends up
            // with no stored devices.
            dao.clearPlants()
            dao.clearDevices()

            val finalDevicesList = mutableListOf<DeviceEntity>()
            val dynamicPlantsList = mutableListOf<PlantEntity>()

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
                        // Only plants whose device request succeeded get an entry here, and the
                        // rest show a count of 0 below.
                        plantDeviceCounts[plantId] = filteredDevs.size

                        filteredDevs.forEach { dev ->
                            val deviceIdText = dev.deviceId.toString()
                            val cached = dao.getDeviceByHwid(dev.hwid)

                            val unit = dev.unit ?: plant.unit ?: "Ltr"
                            val isM3 = isM3Unit(unit)
                            
                            // The first non-null source wins, in this order, and no source at all
                            // gives 0.0.
                            val reading = dev.lastRecord?.total 
                                ?: dev.lastReadingInfo?.lastTotalizer 
                                ?: dev.totalizerReading 
                                ?: dev.lastRecordValue 
                                ?: 0.0

                            // Cubic metre readings are stored in litres
                            var lastReading = if (isM3 && reading > 0.0) reading * 1000.0 else reading
                            
                            // Without any reading from the server the cached value is kept
                            val hasFreshData = dev.lastRecord?.total != null || dev.lastReadingInfo?.lastTotalizer != null || dev.totalizerReading != null || dev.lastRecordValue != null
                            if (!hasFreshData) {
                                lastReading = cached?.lastReading ?: 0.0
                            }

                            val lastReadingDate = dev.lastRecord?.time 
                                ?: dev.lastReadingInfo?.scanTime 
                                ?: dev.lastRecordTime 
                                ?: ""

                            val deviceId = dev.deviceId
                            val params = listOf(dev.departmentName, dev.introduction, dev.plantName)
                            // Null and blank parts are dropped, so department "A", a null
                            // introduction and plant "B" give "A • B".
                            val joined = params.filterNotNull().filter { it.isNotBlank() }.joinToString(" • ")
                            val loc = if (joined.isEmpty()) "Main Plant" else joined

                            val device = DeviceEntity(
                                id = deviceIdText,
                                plantId = (dev.plantId ?: plant.plantId).toString(),
                                hwid = dev.hwid,
                                serialNumber = "SN-${deviceId}",
                                name = dev.deviceName ?: "Flow Meter",
                                type = dev.deviceType ?: "Flow Meter",
                                locationName = loc,
                                lastReading = lastReading,
                                lastReadingDate = if (lastReadingDate.length >= 10) lastReadingDate.substring(0, 10) else (cached?.lastReadingDate ?: ""),
                                feedStatus = dev.deviceStatus?.uppercase() ?: "ACTIVE",
                                unit = unit
                            )
                            finalDevicesList.add(device)
                        }
                    }
                } catch (e: Exception) {
                    // A failing plant is skipped and the sync goes on with the next one
                    e.printStackTrace()
                }
            }

            // This runs after every device request so that plantDeviceCounts is complete when the
            // counts are read.
            for (plant in plantList) {
                val plantId = plant.plantId.toString()
                val plantWithDevices = PlantEntity(
                    id = plantId,
                    name = plant.plantName,
                    code = plant.subdomain ?: "PLANT_${plant.plantId}",
                    location = plant.address ?: plant.organizationName ?: "Main Location",
                    deviceCount = plantDeviceCounts[plantId] ?: 0
                )
                dynamicPlantsList.add(plantWithDevices)
            }

            dao.insertPlants(dynamicPlantsList)
            // With no devices collected, the insert call is skipped and the devices table stays
            // empty.
            if (finalDevicesList.isNotEmpty()) {
                dao.insertDevices(finalDevicesList)
            }

            Result.success(Unit)
        } catch (e: Exception) {
            // Exceptions outside the per-plant catch, such as one from the plant list call, end up
            // here.
            Result.failure(e)
        }
    }

    suspend fun logout() {
        withContext(Dispatchers.IO) {
            // The token is dropped before the stored session is cleared.
            currentJwtToken = null
            dao.clearUserSession()
        }
    }

    fun getDevicesForPlant(plantId: String): Flow<List<DeviceEntity>> = dao.getDevicesForPlant(plantId)

}

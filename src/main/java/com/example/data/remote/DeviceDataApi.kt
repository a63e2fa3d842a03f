package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Device data as returned by the API, including device_id, hwid, status, etc.
 */
@JsonClass(generateAdapter = true)
data class DeviceDataApi(
    @Json(name = "device_id") val deviceId: Int,
    @Json(name = "organization_id") val organizationId: Int? = null,
    @Json(name = "plant_id") val plantId: Int? = null,
    @Json(name = "hwid") val hwid: String,
    @Json(name = "device_name") val deviceName: String? = null,
    @Json(name = "device_status") val deviceStatus: String? = "active",
    @Json(name = "last_record_time") val lastRecordTime: String? = null,
    @Json(name = "unit") val unit: String? = "Ltr",
    @Json(name = "device_family") val deviceFamily: String? = null,
    @Json(name = "device_family_id") val deviceFamilyId: Int? = null,
    @Json(name = "device_type") val deviceType: String? = null,
    @Json(name = "department_name") val departmentName: String? = null,
    @Json(name = "organization_name") val organizationName: String? = null,
    @Json(name = "plant_name") val plantName: String? = null,
    @Json(name = "introduction") val introduction: String? = null,
    @Json(name = "last_reading") val lastReadingInfo: LastReadingInfoApi? = null,
    @Json(name = "totalizer_reading") val totalizerReading: Double? = null,
    @Json(name = "last_record_value") val lastRecordValue: Double? = null,
    @Json(name = "last_record") val lastRecord: LastRecordApi? = null,
    @Json(name = "params") val params: Map<String, Any?>? = null
)

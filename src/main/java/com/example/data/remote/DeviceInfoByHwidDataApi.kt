/*
 * Holds one device record decoded from a remote JSON response, mapping snake_case keys onto
 * nullable Kotlin properties so that the object can still be built when any field is missing.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi generates the adapter at compile time. A key absent from the JSON takes the Kotlin
 * default, so deviceStatus becomes "active" and unit becomes "Ltr", while an explicit JSON null
 * yields null. Values in params arrive in Moshi's generic forms, with every number read as a
 * Double.
 */
@JsonClass(generateAdapter = true)
data class DeviceInfoByHwidDataApi(
    @Json(name = "device_id") val deviceId: Int? = null,
    @Json(name = "hwid") val hwid: String? = null,
    @Json(name = "device_name") val deviceName: String? = null,
    @Json(name = "device_status") val deviceStatus: String? = "active",
    @Json(name = "organization_id") val organizationId: Int? = null,
    @Json(name = "plant_id") val plantId: Int? = null,
    @Json(name = "department_id") val departmentId: Int? = null,
    @Json(name = "system_id") val systemId: Int? = null,
    @Json(name = "device_family_id") val deviceFamilyId: Int? = null,
    @Json(name = "device_type_id") val deviceTypeId: Int? = null,
    @Json(name = "unit") val unit: String? = "Ltr",
    @Json(name = "last_record_time") val lastRecordTime: String? = null,
    @Json(name = "device_family_name") val deviceFamilyName: String? = null,
    @Json(name = "device_family_type") val deviceFamilyType: String? = null,
    @Json(name = "device_type_name") val deviceTypeName: String? = null,
    @Json(name = "plant_name") val plantName: String? = null,
    @Json(name = "department_name") val departmentName: String? = null,
    @Json(name = "system_name") val systemName: String? = null,
    @Json(name = "organization_name") val organizationName: String? = null,
    @Json(name = "last_reading") val lastReading: com.example.data.remote.LastReadingInfoApi? = null,
    @Json(name = "params") val params: Map<String, Any?>? = null
)

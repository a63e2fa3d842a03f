/*
 * Holds the response envelope of a device list; created with no arguments, data is an empty list
 * rather than null.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceListResponseApi(
    @Json(name = "success") val success: Boolean = false,
    @Json(name = "message") val message: String? = null,
    @Json(name = "data") val data: List<DeviceDataApi>? = emptyList()
)

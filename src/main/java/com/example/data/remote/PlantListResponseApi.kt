package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Answer of GET plant/all-plants. An absent success key reads as false, the same as a failure.
 */
@JsonClass(generateAdapter = true)
data class PlantListResponseApi(
    @Json(name = "success") val success: Boolean = false,
    @Json(name = "message") val message: String? = null,
    @Json(name = "data") val data: List<PlantDataApi>? = null
)

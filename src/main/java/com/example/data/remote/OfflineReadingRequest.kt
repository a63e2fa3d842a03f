/*
 * Carries one offline reading: hwid and totalizer must be supplied, while source, flow rate,
 * remarks and image have declared defaults.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OfflineReadingRequest(
    @Json(name = "hwid")
    val hwid: Long,
    @Json(name = "source")
    val source: String = "manual",
    @Json(name = "totalizer")
    val totalizer: Double,
    @Json(name = "flow_rate")
    val flowRate: Double = 0.0,
    @Json(name = "remarks")
    val remarks: String = "Regular scan",
    @Json(name = "image")
    val image: String? = null
)

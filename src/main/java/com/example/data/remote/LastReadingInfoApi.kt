/*
 * Holds nine nullable reading properties, each defaulting to null and bound by @Json to a
 * snake_case key; @JsonClass makes Moshi use a generated adapter, LastReadingInfoApiJsonAdapter,
 * instead of reflection.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LastReadingInfoApi(
    @Json(name = "last_totalizer")
    val lastTotalizer: Double? = null,
    @Json(name = "last_flow")
    val lastFlow: Double? = null,
    @Json(name = "min_totalizer")
    val minTotalizer: Double? = null,
    @Json(name = "scan_time")
    val scanTime: String? = null,
    @Json(name = "from_time")
    val fromTime: String? = null,
    @Json(name = "image_url")
    val imageUrl: String? = null,
    @Json(name = "user_id")
    val userId: Int? = null,
    @Json(name = "remarks")
    val remarks: String? = null,
    @Json(name = "source")
    val source: String? = null
)

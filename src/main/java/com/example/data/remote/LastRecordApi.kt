/*
 * Carries one record's numeric readings, time, source, remarks, user id and image link as read
 * from or written to JSON.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every property is nullable with a null default, so a missing or null key yields null.
 */
@JsonClass(generateAdapter = true)
data class LastRecordApi(
    @Json(name = "avg") val avg: Double? = null,
    @Json(name = "max") val max: Double? = null,
    @Json(name = "min") val min: Double? = null,
    @Json(name = "flow") val flow: Double? = null,
    @Json(name = "time") val time: String? = null,
    @Json(name = "total") val total: Double? = null,
    @Json(name = "source") val source: String? = null,
    @Json(name = "remarks") val remarks: String? = null,
    @Json(name = "user_id") val userId: Int? = null,
    @Json(name = "image_url") val imageUrl: String? = null
)

/*
 * Carries device and plant identifiers, previous, new and difference readings, the reading method
 * and a Long timestamp as one JSON object. No property has a default value.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReadingSubmitDto(
    @Json(name = "deviceId") val deviceId: String,
    @Json(name = "hwid") val hwid: String,
    @Json(name = "plantId") val plantId: String,
    @Json(name = "prevReading") val prevReading: Double,
    @Json(name = "newReading") val newReading: Double,
    @Json(name = "diffReading") val diffReading: Double,
    @Json(name = "readingMethod") val readingMethod: String,
    @Json(name = "timestamp") val timestamp: Long
)

/*
 * Holds a success flag, an optional message and optional OfflineReadingData, each defaulting to
 * false or null.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OfflineReadingResponse(
    @Json(name = "success")
    val success: Boolean = false,
    @Json(name = "message")
    val message: String? = null,
    @Json(name = "data")
    val data: OfflineReadingData? = null
)

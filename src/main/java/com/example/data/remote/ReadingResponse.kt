/*
 * Holds status, readingId and an optional message read from JSON, each with a default used when
 * its key is absent.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReadingResponse(
    @Json(name = "status") val status: String = "success",
    @Json(name = "readingId") val readingId: String = "",
    @Json(name = "message") val message: String? = null
)

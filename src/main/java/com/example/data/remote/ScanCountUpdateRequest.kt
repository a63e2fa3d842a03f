/*
 * Holds a hwid and a scan count, which Moshi maps to the JSON key current_scan_count.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ScanCountUpdateRequest(
    @Json(name = "hwid") val hwid: String,
    @Json(name = "current_scan_count") val currentScanCount: Int
)

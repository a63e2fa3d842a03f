package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// ── OFFLINE READING DATA ─────────────────────────────────────────────────────
@JsonClass(generateAdapter = true)
data class OfflineReadingData(
    @Json(name = "device_id") val deviceId: Int? = null,
    @Json(name = "hwid") val hwid: String? = null,
    @Json(name = "device_name") val deviceName: String? = null,
    @Json(name = "previous_totalizer") val previousTotalizer: Double? = null,
    @Json(name = "new_totalizer") val newTotalizer: Double? = null,
    @Json(name = "calculated_flow") val calculatedFlow: Double? = null,
    @Json(name = "from_time") val fromTime: String? = null,
    @Json(name = "to_time") val toTime: String? = null,
    @Json(name = "image_url") val imageUrl: String? = null,
    @Json(name = "user_id") val userId: Int? = null,
    @Json(name = "remarks") val remarks: String? = null,
    @Json(name = "source") val source: String? = null
)

/*
 * Response envelope for a lookup by hwid; each property has a default, so an empty JSON object
 * decodes as success=false with nulls.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class DeviceDetailsByHwidResponseApi(
  @Json(name = "success") public val success: Boolean = false,
  @Json(name = "message") public val message: String? = null,
  @Json(name = "data") public val `data`: DeviceDataApi? = null,
)

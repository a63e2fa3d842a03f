package com.example.data.remote

import com.squareup.moshi.Json

/**
 * One plant of GET plant/all-plants. No adapter is generated; the KotlinJsonAdapterFactory that
 * the repository installs reads it.
 */
data class PlantDataApi(
    @Json(name = "plant_id") val plantId: Int,
    @Json(name = "plant_name") val plantName: String,
    @Json(name = "organization_id") val organizationId: Int? = null,
    @Json(name = "organization_name") val organizationName: String? = null,
    @Json(name = "subdomain") val subdomain: String? = null,
    @Json(name = "address") val address: String? = null,
    @Json(name = "unit") val unit: String? = null
)

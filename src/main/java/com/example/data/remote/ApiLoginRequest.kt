package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// ==========================================
// NETWORKING API MODELS (Retrofit + Moshi)
// ==========================================

@JsonClass(generateAdapter = true)
data class ApiLoginRequest(
    @Json(name = "client_email") val clientEmail: String,
    @Json(name = "client_password") val clientPassword: String
)

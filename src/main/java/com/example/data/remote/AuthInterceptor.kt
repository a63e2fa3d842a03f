package com.example.data.remote

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Network interceptor that adds the Bearer token, when one is present, and a JSON Accept header to requests.
 */
class AuthInterceptor(private val tokenProvider: () -> String?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // The provider is asked on every request, so a changed token applies to the next call.
        val token = tokenProvider()

        // A null or empty token sends no Authorization header; header() replaces any existing
        // value.
        val newRequest = if (!token.isNullOrEmpty()) {
            originalRequest.newBuilder()
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .build()
        } else {
            originalRequest.newBuilder()
                .header("Accept", "application/json")
                .build()
        }
        return chain.proceed(newRequest)
    }
}

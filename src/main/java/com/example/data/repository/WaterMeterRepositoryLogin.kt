/*
 * Signs a user in by trimming the credentials, posting them to the API and turning the outcome
 * into a Result. On success it stores the token on the repository, saves a session with the
 * current server URL, and then loads plants and devices. Failures come back as Result.failure with
 * a readable message instead of being thrown.
 */
package com.example.data.repository

import com.example.data.local.UserSessionEntity
import com.example.data.remote.ApiLoginRequest
import com.example.data.remote.ApiLoginResponse

internal class WaterMeterRepositoryLoginProxy(private val base: WaterMeterRepository) {
    suspend fun login(username: String, password: String): Result<UserSessionEntity> {
        return try {
            val cleanUsername = username.trim()
            val cleanPassword = password.trim()

            // The check runs after trimming, so a password made only of spaces is rejected before
            // any network call.
            if (cleanUsername.isBlank() || cleanPassword.isBlank()) {
                return Result.failure(Exception("Email and password cannot be empty"))
            }

            val apiService = base.getApiService()
            val requestPayload = ApiLoginRequest(
                clientEmail = cleanUsername,
                clientPassword = cleanPassword
            )

            // Transport errors are reported apart from HTTP errors. With no exception message, the
            // result reads "Network error: ... (Connection failed)".
            val response = try {
                apiService.login(requestPayload)
            } catch (e: Exception) {
                return Result.failure(Exception("Network error: Unable to connect to server (${e.localizedMessage ?: "Connection failed"})"))
            }

            if (response.isSuccessful) {
                val body = response.body()
                // A 2xx reply still fails unless the body reports success and carries a non-blank
                // token.
                if (body != null && body.success && !body.token.isNullOrBlank()) {
                    base.currentJwtToken = body.token
                    val newSession = UserSessionEntity(
                        username = cleanUsername,
                        token = body.token,
                        serverUrl = base.currentServerBaseUrl
                    )
                    base.dao.saveUserSession(newSession)
                    // This runs only after the token and session are saved. If it throws, the
                    // outer catch fails the login even though the session is already stored.
                    base.fetchPlantsAndDevicesFromApi()
                    Result.success(newSession)
                } else {
                    // A blank server message falls back to the default text.
                    val errorMessage = body?.message?.takeIf { it.isNotBlank() } ?: "Invalid email or password"
                    Result.failure(Exception(errorMessage))
                }
            } else {
                // For a non-2xx reply, the error body is parsed as the same response type so its
                // message can be reused.
                var errorMessage = "Invalid email or password"
                try {
                    val errorBodyStr = response.errorBody()?.string()
                    if (!errorBodyStr.isNullOrEmpty()) {
                        val adapter = base.moshi.adapter(ApiLoginResponse::class.java)
                        val errResponse = adapter.fromJson(errorBodyStr)
                        if (!errResponse?.message.isNullOrBlank()) {
                            errorMessage = errResponse!!.message!!
                        }
                    }
                } catch (ex: Exception) {
                    // Unreadable error body: keep the default message
                }
                Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            // Anything else thrown, such as a failing DAO write, is returned unchanged.
            Result.failure(e)
        }
    }
}

package com.example.data.repository

import android.content.Context
import com.example.data.local.AppDatabase
import com.example.data.local.DeviceEntity
import com.example.data.local.PlantEntity
import com.example.data.local.ReadingEntity
import com.example.data.local.UserSessionEntity
import com.example.data.remote.ApiService
import com.example.data.remote.AuthInterceptor
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class WaterMeterRepository(context: Context) {

    private val db = AppDatabase.getDatabase(context)
    private val dao = db.waterMeterDao()

    // JWT attached to requests; loaded from the stored session when missing
    @Volatile
    private var currentJwtToken: String? = null

    // Retrofit base URL; replaced by the stored session's server URL when one is set
    private var currentServerBaseUrl: String = "https://meter-server.example/api/"

    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * One client is shared by every Retrofit instance; the token is looked up per request, so
     * token changes need no rebuild.
     */
    private val okHttpClient: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor().apply {
            // BASIC logs only request and response lines, not headers or bodies.
            level = HttpLoggingInterceptor.Level.BASIC
        }
        OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor { getJwtToken() })
            .addInterceptor(logging)
            .build()
    }

    // Returns the current token, blocking to load it from the stored session if it is missing
    private fun getJwtToken(): String? {
        // A null or empty token triggers a blocking session read on every request until a
        // non-empty token is stored.
        if (currentJwtToken.isNullOrEmpty()) {
            runBlocking(Dispatchers.IO) {
                currentJwtToken = dao.getUserSessionSync()?.token
            }
        }
        return currentJwtToken
    }

    val userSession: Flow<UserSessionEntity?> = dao.getUserSession()
    val pendingCount: Flow<Int> = dao.getPendingCount()
    val plants: Flow<List<PlantEntity>> = dao.getAllPlants()
    val devices: Flow<List<DeviceEntity>> = dao.getAllDevices()
    val allReadings: Flow<List<ReadingEntity>> = dao.getAllReadings()

    // Builds an ApiService using the stored session's token and server URL, if present
    private suspend fun getApiService(): ApiService {
        // Stored non-empty values win over the in-memory ones, so a session's server URL overrides
        // the default.
        val cached = dao.getUserSessionSync()
        if (cached != null) {
            if (!cached.token.isNullOrEmpty()) {
                currentJwtToken = cached.token
            }
            if (!cached.serverUrl.isNullOrEmpty()) {
                currentServerBaseUrl = cached.serverUrl
            }
        }

        val formattedUrl = if (currentServerBaseUrl.endsWith("/")) currentServerBaseUrl else "$currentServerBaseUrl/"
        
        val retrofit = Retrofit.Builder()
            .baseUrl(formattedUrl)
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()

        return retrofit.create(ApiService::class.java)
    }

    // Switches the base URL and stores it in the saved session, if there is one
    suspend fun updateServerUrl(url: String) {
        currentServerBaseUrl = url
        // Without a stored session, the new URL lives only in memory.
        val session = dao.getUserSessionSync() ?: return
        dao.saveUserSession(session.copy(serverUrl = url))
    }

    // Logs in on the IO dispatcher
    suspend fun login(username: String, password: String): Result<UserSessionEntity> = withContext(Dispatchers.IO) {
        // runCatching also turns coroutine cancellation into a failure result.
        runCatching {
            val session = getApiService().login(username, password)
            dao.saveUserSession(session)
            session
        }
    }

}

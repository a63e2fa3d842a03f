/*
 * Retrofit interface listing the backend calls: login, plant and device lookups, reading
 * submission, offline readings and scan-count updates. Each is a suspend function returning a
 * Response wrapper, so callers check the HTTP status and body themselves instead of getting an
 * exception for error codes.
 */
package com.example.data.remote

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Url

interface ApiService {

    @POST("clients/login")
    suspend fun login(@Body request: ApiLoginRequest): Response<ApiLoginResponse>

    @GET
    suspend fun getPlantsList(
        @Url url: String = "https://plants.example/api/plant/all-plants"
    ): Response<PlantListResponseApi>

    @GET("device/plant-organization/{orgId}/{plantId}")
    suspend fun getDeviceDetails(
        @Path("orgId") orgId: Int,
        @Path("plantId") plantId: Int
    ): Response<DeviceListResponseApi>

    @GET("mobile/device-details/{hwid}")
    suspend fun getDeviceDetailsByHwid(
        @Path("hwid") hwid: String
    ): Response<DeviceDetailsByHwidResponseApi>

    @GET("device/info-by-hwid/{hwid}")
    suspend fun getDeviceInfoByHwid(
        @Path("hwid") hwid: String
    ): Response<DeviceInfoByHwidResponseApi>

    @POST("readings")
    suspend fun submitReading(@Body reading: ReadingSubmitDto): Response<ReadingResponse>

    /**
     * Each text field is sent as its own multipart part; clientId and image default to null, and
     * Retrofit omits null parts from the request.
     */
    @Multipart
    @POST("device/offline-reading")
    suspend fun postOfflineReading(
        @Part("hwid") hwid: RequestBody,
        @Part("totalizer") totalizer: RequestBody,
        @Part("source") source: RequestBody,
        @Part("remarks") remarks: RequestBody,
        @Part("client_id") clientId: RequestBody? = null,
        @Part image: MultipartBody.Part? = null
    ): Response<OfflineReadingResponse>

    @POST("device/scan-count")
    suspend fun updateScanCount(@Body request: ScanCountUpdateRequest): Response<ScanCountUpdateResponse>
}

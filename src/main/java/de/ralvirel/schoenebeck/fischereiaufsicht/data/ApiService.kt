/*
 * Declares the backend endpoints for Retrofit; each path is relative to the base URL set in
 * ApiClient. All calls are suspend functions and return parsed bodies, so they must run in a
 * coroutine, and Retrofit throws an HttpException for non-2xx replies. Endpoints typed Map<String,
 * Any?> accept any JSON object without a dedicated DTO.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    /**
     * This path must stay in step with the login suffix check in ApiClient; otherwise the token
     * header would be sent to login.
     */
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    /** Backend-Push-Gerät registrieren/aktualisieren. */
    @POST("push/device")
    suspend fun registerPushDevice(@Body request: PushDeviceRequest): Map<String, Any?>

    @HTTP(method = "DELETE", path = "push/device", hasBody = true)
    suspend fun unregisterPushDevice(@Body request: PushDeviceRequest): Map<String, Any?>

    @GET("me")
    suspend fun me(): UserDto

    @GET("patrols")
    suspend fun patrols(): List<PatrolDto>

    @POST("patrols/start")
    suspend fun startPatrol(@Body request: StartPatrolRequest): PatrolDto

    /**
     * The id fills the {id} segment; the end data goes in the JSON body.
     */
    @POST("patrols/{id}/end")
    suspend fun endPatrol(
        @Path("id") id: Long,
        @Body request: EndPatrolRequest
    ): PatrolDto

    @Multipart
    @POST("inspections/{id}/photos")
    suspend fun uploadPhotos(
        @Path("id") id: Long,
        @Part photos: List<MultipartBody.Part>
    ): List<PhotoUploadResponse>

    @GET("inspections/recent")
    suspend fun recentInspections(): List<InspectionDto>

    @GET("waters")
    suspend fun waters(): List<WaterDto>

    @GET("offense-types")
    suspend fun offenseTypes(): List<OffenseTypeDto>

    @POST("inspections")
    suspend fun createInspection(@Body request: CreateInspectionRequest): InspectionDto

    @POST("inspections/check-history")
    suspend fun checkHistory(@Body request: HistoryRequest): HistoryResponse

    @GET("notifications")
    suspend fun notifications(): List<NoticeDto>

    @POST("notifications/{id}/read")
    suspend fun markNotificationRead(@Path("id") id: Long): Map<String, Any?>

    /**
     * from and to are passed as query strings exactly as given; their format is not checked here.
     */
    @GET("statistics")
    suspend fun statistics(@Query("from") from: String, @Query("to") to: String): StatisticsDto

    @POST("reports/monthly/email")
    suspend fun emailMonthlyReport(@Body request: EmailReportRequest): EmailReportResponse

    @POST("reports/travel/email")
    suspend fun emailTravelReport(@Body request: EmailReportRequest): EmailReportResponse

    @POST("water-reports")
    suspend fun createWaterReport(@Body request: WaterReportRequest): WaterReportCreated

    /**
     * Same multipart pattern as uploadPhotos, addressed by the water report id.
     */
    @Multipart
    @POST("water-reports/{id}/photos")
    suspend fun uploadWaterReportPhotos(
        @Path("id") id: Long,
        @Part photos: List<MultipartBody.Part>
    ): Map<String, Any?>

    @POST("water-reports/{id}/finish")
    suspend fun finishWaterReport(@Path("id") id: Long): WaterReportFinished
}

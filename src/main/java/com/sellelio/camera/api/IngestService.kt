/*
 * Defines the Retrofit endpoints on the ingest server. A multipart upload sends the camera ID,
 * timestamp and segment ID as separate text parts beside the file part, and a health check is also
 * provided. Both return raw response bodies.
 */
package com.sellelio.camera.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface IngestService {
    @Multipart
    @POST("api/camera/ingest")
    suspend fun uploadSegment(
        @Part("camera_id") cameraId: RequestBody,
        @Part("timestamp") timestamp: RequestBody,
        @Part("segment_id") segmentId: RequestBody,
        @Part file: MultipartBody.Part
    ): Response<ResponseBody>

    @GET("api/camera/health")
    suspend fun health(): Response<ResponseBody>

    companion object
}

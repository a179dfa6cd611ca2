/*
 * Defines the Retrofit endpoints on the MDM server for enrollment, heartbeats, command polling and
 * policy fetch. All but enroll put the device ID in the path. The paths are relative, so they
 * resolve under the slash-terminated base URL from ApiClient.
 */
package com.sellelio.camera.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface MdmService {
    @POST("enroll")
    suspend fun enroll(@Body body: EnrollRequest): Response<EnrollResponse>

    /**
     * Response<Unit> discards any body, so callers can check only the status.
     */
    @POST("heartbeat/{device_id}")
    suspend fun heartbeat(
        @Path("device_id") deviceId: String,
        @Body body: HeartbeatRequest
    ): Response<Unit>

    @POST("command/{device_id}")
    suspend fun pollCommand(@Path("device_id") deviceId: String): Response<CommandResponse>

    @GET("policy/{device_id}")
    suspend fun getPolicy(@Path("device_id") deviceId: String): Response<PolicyResponse>

    companion object
}

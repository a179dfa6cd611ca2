package com.sellelio.camera.api

/**
 * Result of MdmService.enroll: camera ID, HMAC key and optional certificate and server URLs.
 */
data class EnrollResponse(
    val cameraId: String,
    val hmacKey: String,
    val certUrl: String?,
    val serverUrl: String?
)

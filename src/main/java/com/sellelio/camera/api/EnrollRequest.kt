package com.sellelio.camera.api

/**
 * Body of MdmService.enroll, identifying the device by ID and fingerprint.
 */
data class EnrollRequest(
    val deviceId: String,
    val deviceFingerprint: String
)

package com.sellelio.camera.api

/** Policy-driven config toggles. */
data class PolicyResponse(
    val allowSettingsAccess: Boolean  = true,
    val maxSegmentDurationSeconds: Int = 60,
    val uploadIntervalSeconds: Int    = 30,
    val enableGps: Boolean            = true,
)

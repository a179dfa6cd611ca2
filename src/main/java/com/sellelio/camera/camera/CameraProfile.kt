package com.sellelio.camera.camera

// ─── Profile data class ───────────────────────────────────────────────────────

data class CameraProfile(
    val modelKey: String,
    val bindStrategy: BindStrategy,
    val forceAeReset: Boolean,
    val scaleType: String = "FIT_CENTER",
)

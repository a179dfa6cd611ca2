/*
 * Holds the process-wide recording flag and capture format. Each field is volatile, so writes show
 * across threads, and null means not yet set.
 */
package com.sellelio.camera.service

/**
 * In-process shared camera state.
 */
object CameraStateHolder {
    @Volatile var isRecording: Boolean    = false
    @Volatile var resolutionW:  Int?      = null
    @Volatile var resolutionH:  Int?      = null
    @Volatile var frameRate:    Double?   = null
}

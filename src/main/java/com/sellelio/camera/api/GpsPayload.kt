package com.sellelio.camera.api

/**
 * Location fix sent inside HeartbeatRequest: latitude, longitude and accuracy.
 */
data class GpsPayload(
    val lat: Double,
    val lng: Double,
    val accuracy: Float
)

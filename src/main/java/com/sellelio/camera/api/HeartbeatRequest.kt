package com.sellelio.camera.api

/**
 * Body of MdmService.heartbeat: optional GPS fix, battery percent and free storage in megabytes.
 */
data class HeartbeatRequest(
    val gps: GpsPayload?,
    val batteryPercent: Int,
    val storageFreeMb: Long
)

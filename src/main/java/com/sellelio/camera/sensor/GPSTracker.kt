/*
 * Keeps the most recent fused-provider location fix in memory for the process. startTracking
 * registers a high-accuracy update request, and its callback overwrites lastLocation on the main
 * thread. stopTracking removes that callback. lastLocation keeps its last value after stopping,
 * and it stays null until the first fix arrives.
 */
package com.sellelio.camera.sensor

import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

class GPSTracker(private val context: Context) {

    companion object {
        @Volatile private var instance: GPSTracker? = null

        /** One tracker for the process, on the application context, as RecordingManager does. */
        fun getInstance(ctx: Context): GPSTracker =
            instance ?: synchronized(this) {
                // The second null check inside the lock means two threads racing on the first call
                // still end up sharing a single tracker.
                instance ?: GPSTracker(ctx.applicationContext).also { instance = it }
            }
    }

    private val fusedClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    var lastLocation: Location? = null
        private set

    val lastLat: Double? get() = lastLocation?.latitude
    val lastLon: Double? get() = lastLocation?.longitude

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            lastLocation = result.lastLocation
        }
    }

    fun startTracking() {
        // Asks for a fix about every 5 s, but accepts fixes as often as every 2 s when they are
        // available sooner.
        val req = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY, 5_000L
        ).setMinUpdateIntervalMillis(2_000L).build()

        fusedClient.requestLocationUpdates(req, callback, Looper.getMainLooper())
    }

    fun stopTracking() {
        fusedClient.removeLocationUpdates(callback)
    }
}

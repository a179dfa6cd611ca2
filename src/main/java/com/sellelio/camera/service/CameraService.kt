package com.sellelio.camera.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.sellelio.camera.R
import com.sellelio.camera.custodia.CustodiaLogger

/**
 * Foreground service that keeps the camera alive and carries the capture actions:
 *   START  — goes foreground (buffering notification)
 *   RECORD — toggles recording through the [SessionBridge]
 *   SNAP   — takes a snapshot through the [SessionBridge]
 * The capture work itself runs in MainActivity, which owns the CameraX session.
 */
class CameraService : Service() {

    /** Capture calls that MainActivity implements on its camera session. */
    interface SessionBridge {
        fun onStartRecording()
        fun onStopRecording()
        fun onTakeSnapshot()
    }

    companion object {
        private const val TAG = "SelleLio.CS"
        const val ACTION_START  = "com.sellelio.camera.START"
        const val ACTION_RECORD = "com.sellelio.camera.RECORD"
        const val ACTION_SNAP   = "com.sellelio.camera.SNAP"
        private const val CHANNEL_ID = "sellelio_camera"
        private const val NOTIFICATION_ID = 1001

        @Volatile private var bridge: SessionBridge? = null

        /** Each camera session replaces the previous bridge. */
        fun setSessionBridge(b: SessionBridge?) { bridge = b }
    }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START  -> goForeground(R.string.notification_buffering)
            ACTION_RECORD -> toggleRecording()
            ACTION_SNAP   -> {
                bridge?.onTakeSnapshot()
                CustodiaLogger.log(this, CustodiaLogger.Event.SNAP_TAKEN)
            }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** The recording state lives in CameraStateHolder, so it outlives this service instance. */
    private fun toggleRecording() {
        if (!CameraStateHolder.isRecording) {
            bridge?.onStartRecording()
            CameraStateHolder.isRecording = true
            goForeground(R.string.notification_recording)
            CustodiaLogger.log(this, CustodiaLogger.Event.RECORDING_START)
        } else {
            bridge?.onStopRecording()
            CameraStateHolder.isRecording = false
            goForeground(R.string.notification_buffering)
            CustodiaLogger.log(this, CustodiaLogger.Event.RECORDING_STOP)
        }
        Log.i(TAG, "Recording: ${CameraStateHolder.isRecording}")
    }

    private fun goForeground(textRes: Int) {
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(textRes))
            .setSmallIcon(R.drawable.rec_dot)
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        )
    }
}

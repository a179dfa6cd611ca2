package com.sellelio.camera

import android.app.Application
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.sellelio.camera.mdm.HeartbeatScheduler
import com.sellelio.camera.mdm.HeartbeatWorker
import com.sellelio.camera.security.KeyStoreManager
import com.sellelio.camera.security.isEnrolled
import com.sellelio.camera.sync.UploadWorker

/**
 * Application class.
 *
 * Uses KeyStoreManager.isEnrolled() to decide whether background work
 * should be scheduled.
 */
class RNApp : Application() {

    override fun onCreate() {
        super.onCreate()

        val ksm = KeyStoreManager(this)
        // Heartbeat and upload work are scheduled only once the device is enrolled, so an
        // unenrolled device starts no background network work at launch.
        if (ksm.isEnrolled(this)) {
            // Schedule MDM heartbeat
            HeartbeatScheduler.schedule(this)
            // Run heartbeat immediately
            WorkManager.getInstance(this).enqueue(
                OneTimeWorkRequestBuilder<HeartbeatWorker>().build()
            )
            // Schedule periodic segment upload
            UploadWorker.schedulePeriodicUpload(this)
        }
    }
}

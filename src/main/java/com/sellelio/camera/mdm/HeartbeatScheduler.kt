package com.sellelio.camera.mdm

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules the HeartbeatWorker using WorkManager.
 */
object HeartbeatScheduler {

    const val WORK_NAME = "sellelio_mdm_heartbeat"

    // Shared secret sent in the X-Device-Secret header to the MDM and deploy servers
    const val MDM_DEVICE_SECRET = "MDM_DEVICE_SECRET_PLACEHOLDER"

    /**
     * Schedule periodic heartbeat. Safe to call multiple times — uses KEEP policy
     * so duplicate enqueues are ignored if the work is already running.
     */
    fun schedule(context: Context) {
        val request = PeriodicWorkRequestBuilder<HeartbeatWorker>(
            repeatInterval = 5, repeatIntervalTimeUnit = TimeUnit.MINUTES
        ).setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        ).setBackoffCriteria(
            BackoffPolicy.EXPONENTIAL,
            30, TimeUnit.SECONDS
        ).build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    fun cancel(context: Context): Operation {
        return WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }
}

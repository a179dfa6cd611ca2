/*
 * Uploads every pending recording from RecordingManager and every snapshot from
 * ImageCaptureManager as a WorkManager coroutine worker on the IO dispatcher. Each file goes in
 * its own signed multipart POST to the ingest endpoint. A file is deleted locally only after a 2xx
 * response, so any file that fails stays pending. If any file fails, the worker returns retry, and
 * the next run rebuilds the pending lists. A missing camera id or key ends the work with failure
 * instead.
 */
package com.sellelio.camera.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.sellelio.camera.api.ApiClient
import com.sellelio.camera.mdm.PolicyEnforcer
import com.sellelio.camera.security.KeyStoreManager
import com.sellelio.camera.security.getCameraId
import com.sellelio.camera.security.getHmacKey
import com.sellelio.camera.service.ImageCaptureManager
import com.sellelio.camera.service.RecordingManager
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * WorkManager task: upload pending recording segments and snapshots to the server.
 *
 * POST /api/camera/ingest
 * Headers: X-Agent-HMAC: <hmac>
 * Form fields: camera_id, timestamp, segment_id
 * File part:   file (video/mp4 or image/jpeg)
 *
 * On success the local file is deleted.
 */
class UploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "RN.UploadTask"
        private const val PERIODIC_WORK_NAME = "sellelio_upload"
        private const val NOW_WORK_NAME = "sellelio_upload_now"

        /** Periodic upload of whatever is pending; KEEP leaves an already scheduled job alone. */
        fun schedulePeriodicUpload(context: Context) {
            val request = PeriodicWorkRequestBuilder<UploadWorker>(15, TimeUnit.MINUTES)
                .setConstraints(PolicyEnforcer(context).getUploadConstraints())
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request
            )
        }

        /** One upload run as soon as the policy's network constraints allow. */
        fun uploadNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<UploadWorker>()
                .setConstraints(PolicyEnforcer(context).getUploadConstraints())
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                NOW_WORK_NAME, ExistingWorkPolicy.KEEP, request
            )
        }

        /**
         * Same computation as SosManager.buildHmac: lowercase hex HMAC-SHA256 over
         * "cameraId:timestamp". It covers only those two values, not the file content.
         */
        fun buildHmac(cameraId: String, timestampEpoch: Long, hmacKey: String): String {
            val message = "$cameraId:$timestampEpoch"
            val mac = Mac.getInstance("HmacSHA256")
            val secretKey = SecretKeySpec(hmacKey.toByteArray(Charsets.UTF_8), "HmacSHA256")
            mac.init(secretKey)
            return mac.doFinal(message.toByteArray(Charsets.UTF_8))
                .joinToString("") { b -> "%02x".format(b) }
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        val ksm = KeyStoreManager(ctx)
        // failure(), unlike retry(), tells WorkManager not to run this work request again.
        val cameraId = ksm.getCameraId(ctx) ?: return@withContext Result.failure()
        val hmacKey  = ksm.getHmacKey(ctx)  ?: return@withContext Result.failure()
        val serverUrl = ApiClient.getServerUrl(ctx)
        val client = ApiClient.buildOkHttpClient(ctx)

        val videos    = RecordingManager.getInstance(ctx).getPendingRecordings()
        val snapshots = ImageCaptureManager.getInstance(ctx).getPendingSnapshots()

        // Treat photos the same as segments — unified upload pipeline
        val allFiles = videos + snapshots
        // With nothing pending, the work counts as done and sends no request.
        if (allFiles.isEmpty()) return@withContext Result.success()

        var allOk = true

        for (file in allFiles) {
            // The timestamp and signature are made fresh for each file, so each request carries
            // the time it was sent, even when earlier uploads were slow.
            val ts   = System.currentTimeMillis() / 1000L
            val hmac = buildHmac(cameraId, ts, hmacKey)
            // The suffix check is case-sensitive: only names ending in ".jpg" go as image/jpeg,
            // and every other file, ".JPG" included, is labelled video/mp4.
            val mime = if (file.name.endsWith(".jpg")) "image/jpeg" else "video/mp4"

            try {
                val body = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("camera_id",  cameraId)
                    .addFormDataPart("timestamp",  ts.toString())
                    .addFormDataPart("segment_id", file.nameWithoutExtension)
                    .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaType()))
                    .build()

                val request = Request.Builder()
                    .url("$serverUrl/api/camera/ingest")
                    .header("X-Agent-HMAC", hmac)
                    .post(body)
                    .build()

                val resp = client.newCall(request).execute()
                val code = resp.code
                // The code is read before closing, and isSuccessful below depends only on that
                // code (200–299), so closing first does not change the result.
                resp.close()

                if (resp.isSuccessful) {
                    // Deleting only on success keeps rejected files in the pending lists for the
                    // next retry.
                    file.delete()
                    Log.i(TAG, "Uploaded ${file.name} → $code")
                } else {
                    Log.w(TAG, "Upload failed ${file.name}: $code")
                    allOk = false
                }
            } catch (e: Exception) {
                Log.e(TAG, "Upload exception ${file.name}: ${e.message}")
                allOk = false
            }
        }

        // One failure makes the whole run return retry. Files already uploaded were deleted, so
        // they are not sent again.
        if (allOk) Result.success() else Result.retry()
    }
}

/*
 * Collects device telemetry once per run of this periodic worker, reports it to two servers, then
 * asks a deploy server whether an APK update is queued. doWork runs on the IO dispatcher and first
 * derives a serial and a camera id, ending the run with failure before any request if either is
 * missing. It reads battery, storage, network, GPS, uptime and temperature once, and one
 * OkHttpClient serves every request. The MDM post alone decides the Result handed to WorkManager
 * and may trigger fetchAndApplyPolicy. The fleet post and checkAndDownloadOta always run after it
 * and only log their errors.
 */
package com.sellelio.camera.mdm

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.sellelio.camera.api.ApiClient
import com.sellelio.camera.security.KeyStoreManager
import com.sellelio.camera.security.getCameraId
import com.sellelio.camera.sensor.GPSTracker
import com.sellelio.camera.service.CameraStateHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Sends a telemetry heartbeat to both the MDM server and the fleet management
 * server, then polls the deploy server for a queued OTA update.
 *
 * The two heartbeat blocks are fully independent -- a failure on either does not affect the other.
 * Both run within doWork() and the overall Result reflects the MDM outcome to WorkManager.
 *
 * Battery/storage/signal/GPS are collected once and shared across both payloads.
 */
class HeartbeatWorker(
    context: Context,
    params : WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "RN.MDMHeartbeat"
    }

    /**
     * The IO dispatcher is needed because every HTTP call below uses the blocking execute(); the
     * lambda's last expression, mdmResult, becomes the worker's Result.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {

        val ctx      = applicationContext
        val ksm      = KeyStoreManager(ctx)

        // -- Shared device serial -----------------------------------------
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?: return@withContext Result.failure()
        // Keeps the last 12 characters of the Android ID, uppercased and prefixed; for example
        // "0123456789abcdef" gives "RN-456789ABCDEF". The MDM, policy, OTA and ACK calls all use
        // this serial.
        val serial = "RN-" + androidId.takeLast(12).uppercase()

        // Only the fleet payload and its X-Camera-ID header use the camera id, yet a null id still
        // fails the whole run, MDM post included.
        val cameraId = ksm.getCameraId(ctx)
            ?: return@withContext Result.failure()

        // -- Shared telemetry ---------------------------------------------
        val mdmUrl      = ApiClient.getMdmUrl(ctx)
        // Three base URLs are in play: MDM and policy calls use mdmUrl, the fleet post uses
        // prodUrl, and the OTA poll and ACK read the deploy URL later.
        val prodUrl     = ApiClient.getServerUrl(ctx)

        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without installing a listener.
        val batteryIntent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level         = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale         = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Missing extras or a zero scale give -1. Otherwise integer division applies, so level 45
        // on scale 50 gives 90.
        val batteryPct    = if (level >= 0 && scale > 0) (level * 100 / scale) else -1

        val stat         = StatFs(Environment.getExternalStorageDirectory().path)
        val freeBytes    = stat.availableBytes
        val totalBytes   = stat.totalBytes
        // The product is taken in Long before narrowing, so large byte counts don't overflow. For
        // example, 3e9 free of 32e9 total gives 300e9 / 32e9 = 9 after truncation.
        val storageFreePct = if (totalBytes > 0) ((freeBytes * 100) / totalBytes).toInt() else -1

        // Signal type (wifi / cell / unknown) from the active network's transports
        var signalType = "unknown"
        // Any exception while querying connectivity leaves signalType at "unknown".
        try {
            val cm   = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            // Wi-Fi is tested first, so a network with both transports reports "wifi".
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                signalType = "wifi"
            } else if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                signalType = "cell"
            }
        } catch (_: Exception) {}

        // The fleet server gets this coarser label: cell maps to "lte", and "unknown" maps to
        // "none".
        val connectivity = when (signalType) {
            "wifi" -> "wifi"
            "cell" -> "lte"
            else   -> "none"
        }

        val gpsTracker = GPSTracker.getInstance(ctx)
        val gpsLat     = gpsTracker.lastLat
        val gpsLng     = gpsTracker.lastLon
        val gpsStatus  = when {
            // Only latitude decides the status. Null means "unavailable", exactly 0.0 means
            // "acquiring", and any other value means "locked", whatever the longitude is.
            gpsLat == null || gpsLat == 0.0 -> if (gpsLat == null) "unavailable" else "acquiring"
            else -> "locked"
        }

        // elapsedRealtime counts milliseconds since boot, deep sleep included; 90_061_500 ms gives
        // 90061 seconds.
        val uptimeSec = (SystemClock.elapsedRealtime() / 1_000).toInt()

        var cpuTempC: Double? = null
        try {
            val bi  = ctx.registerReceiver(null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            // Int.MIN_VALUE marks a missing extra. The battery broadcast reports tenths of a
            // degree, so a raw 312 becomes 31.2.
            val raw = bi?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE) ?: Int.MIN_VALUE
            cpuTempC = if (raw != Int.MIN_VALUE) raw / 10.0 else null
        } catch (_: Exception) {}

        // One client is reused by the MDM, policy, fleet, OTA poll and ACK calls. The timeouts
        // bound each blocking call, so a stalled server cannot hold the worker indefinitely.
        val http = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        // -- BLOCK 1: MDM server ------------------------------------------
        // Payload: {serial, battery_pct, storage_free_pct, signal_type, firmware}
        // Separate try/catch -- keeps prod telemetry alive if the MDM server is down
        val mdmResult: Result = run {
            // The MDM payload carries the serial, not the camera id, and the firmware field is the
            // Android release string.
            val body = JSONObject().apply {
                put("serial",           serial)
                put("battery_pct",      batteryPct)
                put("storage_free_pct", storageFreePct)
                put("signal_type",      signalType)
                put("firmware",         Build.VERSION.RELEASE)
            }.toString()

            // The request is built before the URL check and is simply unused when the send is
            // skipped.
            val req = Request.Builder()
                .url("$mdmUrl/api/mdm/heartbeat")
                .header("X-Device-Secret", HeartbeatScheduler.MDM_DEVICE_SECRET)
                .header("Content-Type", "application/json")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()

            // Skip MDM if URL looks like a placeholder
            if (mdmUrl.contains("PLACEHOLDER") || mdmUrl.contains("sellelio.local")) {
                // A skipped send still counts as success, so WorkManager does not retry the run.
                Result.success()
            } else {
                try {
                    val resp  = http.newCall(req).execute()
                    val code  = resp.code
                    val rbody = resp.body?.string()
                    // The body is read into a string before close, because it cannot be read after
                    // the response is closed.
                    resp.close()

                    // The policy flag is parsed only from a 200 with a body. A parse error or a
                    // failed policy fetch is logged and leaves this block's Result unchanged.
                    if (code == 200 && rbody != null) {
                        try {
                            val json = JSONObject(rbody)
                            if (json.optBoolean("policy_update", false)) {
                                fetchAndApplyPolicy(ctx, serial, mdmUrl, http)
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "Policy check parse error: ${e.message}")
                        }
                    }
                    when {
                        // Only 200 counts as success and 4xx gives failure. Every other code, such
                        // as 204, 3xx or 5xx, gives retry, as does any exception below, with the
                        // exponential backoff starting at 30 seconds set in HeartbeatScheduler.
                        code == 200        -> Result.success()
                        code in 400..499   -> Result.failure()   // client error -- don't retry
                        else               -> Result.retry()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "MDM heartbeat failed: ${e.message}")
                    Result.retry()
                }
            }
        }

        // -- BLOCK 2: Production Fleet Management -------------------------
        // All live ops signals: GPS, uptime, CPU temp, recording state, resolution
        // Separate try/catch -- MDM failure does not affect this telemetry
        val prodBody = JSONObject().apply {
            // The fleet payload is keyed by camera id and adds fields the MDM payload lacks.
            put("camera_id",         cameraId)
            put("battery_pct",       batteryPct)
            put("storage_free_pct",  storageFreePct)
            put("signal_type",       signalType)
            put("connectivity",      connectivity)
            put("gps_status",        gpsStatus)
            put("uptime_seconds",    uptimeSec)
            // Absent readings are omitted rather than sent as null. Longitude is added
            // independently of latitude.
            if (gpsLat  != null) put("gps_lat", gpsLat)
            if (gpsLng  != null) put("gps_lng", gpsLng)
            if (cpuTempC != null) put("cpu_temp_c", cpuTempC)
            // CameraStateHolder is read at the moment the payload is built, so the report reflects
            // state at that instant only.
            put("recording_state",   if (CameraStateHolder.isRecording) "recording" else "standby")
            CameraStateHolder.frameRate?.let { put("frame_rate", it) }
            val rw = CameraStateHolder.resolutionW
            val rh = CameraStateHolder.resolutionH
            // The resolution is sent only when both dimensions are known, e.g. 1920 and 1080 give
            // "1920x1080".
            if (rw != null && rh != null) put("resolution", "${rw}x${rh}")
        }.toString()

        try {
            // The full fleet payload, including any GPS coordinates, goes to the debug log.
            Log.d(TAG, "Fleet HB payload: $prodBody")
            val req   = Request.Builder()
                .url("$prodUrl/api/camera/heartbeat")
                .header("X-Camera-ID", cameraId)
                .header("Content-Type", "application/json")
                .post(prodBody.toRequestBody("application/json".toMediaType()))
                .build()
            // The status code is only logged; neither a non-200 code nor an exception alters
            // mdmResult.
            val resp  = http.newCall(req).execute()
            Log.i(TAG, "Fleet heartbeat: ${resp.code}")
            resp.close()
        } catch (e: Exception) {
            Log.e(TAG, "Fleet heartbeat failed: ${e.message}")
            // fire-and-forget -- do not affect mdmResult
        }

        // -- BLOCK 3: OTA update poll -------------------------------------
        // Check the deploy server for a queued OTA update.
        // If ota_pending=true, download APK via DownloadManager and ACK the job.
        checkAndDownloadOta(ctx, serial, mdmUrl, http)

        // Fleet and OTA outcomes are ignored here; only the MDM block's Result reaches
        // WorkManager.
        mdmResult
    }

    /**
     * Fetch the current policy from the MDM server and apply it.
     * Called when heartbeat response has policy_update=true.
     */
    private fun fetchAndApplyPolicy(
        ctx: Context, serial: String, mdmUrl: String, http: OkHttpClient
    ) {
        // Every error is logged and swallowed, so a policy problem never changes the heartbeat's
        // Result.
        try {
            val req = Request.Builder()
                .url("$mdmUrl/api/mdm/policy/$serial")
                .header("X-Device-Secret", HeartbeatScheduler.MDM_DEVICE_SECRET)
                .get().build()
            val resp  = http.newCall(req).execute()
            val rbody = resp.body?.string()
            resp.close()
            if (!resp.isSuccessful || rbody == null) return
            // Only the nested "policy" object is passed on, re-serialised to a string. A response
            // without it changes nothing.
            val policyJson = JSONObject(rbody).optJSONObject("policy") ?: return
            PolicyEnforcer(ctx).applyPolicy(policyJson.toString())
            Log.i(TAG, "Policy updated from VM-104")
        } catch (e: Exception) {
            Log.e(TAG, "Policy fetch failed: ${e.message}")
        }
    }

    // -- BLOCK 3: OTA update poll ------------------------------------------

    /**
     * Poll the deploy server for a queued OTA update.
     * If found:
     *   1. Enqueue an APK download via DownloadManager → APK stored in app-specific external storage.
     *   2. POST a success ACK back to the server.
     */
    private fun checkAndDownloadOta(ctx: Context, serial: String, mdmUrl: String, http: OkHttpClient) {
        try {
            // Trimming trailing slashes prevents a double slash when the path is appended.
            val deployUrl = ApiClient.getDeployUrl(ctx).trimEnd('/')
            val req = Request.Builder()
                .url("$deployUrl/api/deploy/ota/poll/$serial")
                .header("X-Device-Secret", HeartbeatScheduler.MDM_DEVICE_SECRET)
                .get().build()
            val resp  = http.newCall(req).execute()
            val rbody = resp.body?.string()
            resp.close()

            if (!resp.isSuccessful || rbody == null) return
            val json = JSONObject(rbody)
            // A missing or false ota_pending ends the poll quietly, with no download and no ACK.
            if (!json.optBoolean("ota_pending", false)) return

            val jobId      = json.optString("job_id") ?: return
            val apkUrl     = json.optString("firmware_url") ?: return
            // Without firmware_target the file name becomes "rn-update-update.apk".
            val apkVersion = json.optString("firmware_target", "update")

            Log.i(TAG, "OTA job $jobId queued — downloading $apkUrl")

            val apkFileName = "rn-update-${apkVersion}.apk"
            val dlDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            if (dlDir != null) {
                val dlDirPath = dlDir.canonicalPath
                val target = File(dlDir, apkFileName).canonicalPath
                // The canonical path must stay inside the download directory. For example, a
                // firmware_target of "/../../x" resolves to a path above that directory and ends
                // the job without a download or an ACK.
                if (!target.startsWith(dlDirPath + File.separator)) {
                    Log.w(TAG, "OTA job $jobId has an invalid firmware_target")
                    return
                }
            }

            // Enqueue via DownloadManager → stored at /sdcard/Android/data/…/files/Download/
            val dm  = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val dlReq = DownloadManager.Request(Uri.parse(apkUrl))
                .setTitle("RAD Nexus Camera Update $apkVersion")
                .setDescription("Downloading camera agent update")
                .setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS,
                    apkFileName)
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
            // enqueue returns at once with an id; the download proceeds in the system
            // DownloadManager and this method does not wait for it.
            val dlId = dm.enqueue(dlReq)
            Log.i(TAG, "OTA download enqueued id=$dlId")

            // ACK to server once the download is enqueued
            val ackBody = JSONObject().apply {
                put("serial",  serial)
                put("job_id",  jobId)
                // The ACK reports success as soon as the download is queued, before any bytes have
                // arrived.
                put("success", true)
            }.toString()
            val ackReq = Request.Builder()
                .url("$deployUrl/api/deploy/ota/ack")
                .header("X-Device-Secret", HeartbeatScheduler.MDM_DEVICE_SECRET)
                .header("Content-Type", "application/json")
                .post(ackBody.toRequestBody("application/json".toMediaType()))
                .build()
            // The ACK response is closed unread, so its status has no effect.
            http.newCall(ackReq).execute().close()

        } catch (e: Exception) {
            // Failures in the poll, path check, enqueue or ACK all end up here and are only
            // logged.
            Log.e(TAG, "OTA poll failed: ${e.message}")
        }
    }
}

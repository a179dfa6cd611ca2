/*
 * Sends a critical SOS event to the server. It reads the camera id and HMAC key from
 * KeyStoreManager, signs "cameraId:timestamp" with HMAC-SHA256, and puts the fields into a
 * multipart form. The POST then runs on a new background thread, so the caller returns at once.
 * The response code or IO error is only logged and is never returned to the caller.
 */
package com.sellelio.camera.sos

import android.content.Context
import android.util.Log
import com.sellelio.camera.api.ApiClient
import com.sellelio.camera.security.KeyStoreManager
import com.sellelio.camera.security.getCameraId
import com.sellelio.camera.security.getHmacKey
import java.io.IOException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.MultipartBody
import okhttp3.Request

/**
 * Handles SOS alerts.
 * POST /api/camera/sos with { camera_id, timestamp, event_type:"sos", severity:"critical", lat, lon }
 * Header X-Agent-HMAC: hex HMAC-SHA256 of "camera_id:timestamp".
 */
class SosManager(private val context: Context) {

    companion object {
        private const val TAG = "RN.SosManager"

        /**
         * Gives lowercase hex, two characters per byte, so the 32-byte SHA-256 MAC becomes 64
         * characters; for example, cameraId "cam1" and timestamp 100 sign the message "cam1:100".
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

    fun triggerSos(lat: Double? = null, lon: Double? = null) {
        val ksm = KeyStoreManager(context)
        // A missing camera id does not stop the alert: the literal "unknown" is signed and sent in
        // its place.
        val cameraId = ksm.getCameraId(context) ?: "unknown"
        // Without a key, the method returns before any request or thread is created, so no alert
        // is sent.
        val hmacKey  = ksm.getHmacKey(context) ?: run {
            Log.e(TAG, "SOS aborted — no HMAC key in keystore")
            return
        }
        val serverUrl = ApiClient.getServerUrl(context)
        val client    = ApiClient.buildOkHttpClient(context)
        // Epoch seconds; the same value goes into both the HMAC message and the timestamp field.
        val ts        = System.currentTimeMillis() / 1000L
        val hmac      = buildHmac(cameraId, ts, hmacKey)

        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("camera_id",  cameraId)
            .addFormDataPart("timestamp",  ts.toString())
            .addFormDataPart("event_type", "sos")
            .addFormDataPart("severity",   "critical")
            .addFormDataPart("lat",        lat?.toString() ?: "")
            .addFormDataPart("lon",        lon?.toString() ?: "")
            .build()

        val request = Request.Builder()
            .url("$serverUrl/api/camera/sos")
            .header("X-Agent-HMAC", hmac)
            .post(body)
            .build()

        // execute() blocks, so the call runs on its own thread, which lets triggerSos be called
        // from the main thread.
        Thread {
            try {
                val resp = client.newCall(request).execute()
                Log.i(TAG, "SOS response: ${resp.code}")
                resp.close()
            } catch (e: IOException) {
                Log.e(TAG, "SOS failed: ${e.message}")
            }
        }.start()
    }

    /**
     * Sends the alert with no coordinates, so lat and lon go out empty.
     */
    fun trigger() = triggerSos()
}

/*
 * Sends one custody event to the server as signed JSON without making the caller wait. The body
 * holds the camera id, event name, a Unix-seconds timestamp and the metadata. The X-Agent-HMAC
 * header carries an HMAC-SHA256 of "cameraId:timestamp" made with the device key. The post runs on
 * a fresh thread, so log returns before the request completes.
 */
package com.sellelio.camera.custodia

import android.content.Context
import android.util.Log
import com.sellelio.camera.api.ApiClient
import com.sellelio.camera.security.KeyStoreManager
import com.sellelio.camera.security.getCameraId
import com.sellelio.camera.security.getHmacKey
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Registro de eventos de custodía del dispositivo (best-effort, fire-and-forget).
 *
 * No bloquea la ejecución: los fallos se loguean pero no interrumpen el flujo.
 */
object CustodiaLogger {

    private const val TAG = "RN.CustodiaLogger"

    enum class Event {
        APP_START, RECORDING_START, RECORDING_STOP,
        SOS_TRIGGERED, SNAP_TAKEN, UPLOAD_QUEUED, UPLOAD_SUCCESS, HEARTBEAT,
    }

    fun log(
        context: Context,
        event: Event,
        metadata: Map<String, Any?> = emptyMap(),
    ) {
        val ksm = KeyStoreManager(context)
        // A missing camera id becomes "unknown", and that literal is what gets signed and sent.
        val cameraId = ksm.getCameraId(context) ?: "unknown"
        val hmacKey = ksm.getHmacKey(context)
        // With no key, nothing is built or sent.
        if (hmacKey == null) {
            Log.w(TAG, "Custodia log skipped — no HMAC key (${event.name})")
            return
        }

        val serverUrl = ApiClient.getServerUrl(context)
        val client = ApiClient.buildOkHttpClient(context)
        // The same seconds value goes into both the signature and the body's timestamp field.
        val ts = System.currentTimeMillis() / 1000
        // The signature covers only camera id and timestamp, never the event name or metadata.
        val hmac = buildHmac(cameraId, ts, hmacKey)

        val json = JSONObject().apply {
            put("camera_id", cameraId)
            put("event", event.name)
            put("timestamp", ts)
            val metaJson = JSONObject()
            // Null values become JSONObject.NULL, so the key stays present with a JSON null.
            for ((k, v) in metadata) metaJson.put(k, v ?: JSONObject.NULL)
            put("metadata", metaJson)
        }.toString()

        val request = Request.Builder()
            .url("$serverUrl/api/camera/custodia")
            .header("X-Agent-HMAC", hmac)
            .header("Content-Type", "application/json")
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()

        // Lanzar en hilo de background — no bloquear hilo principal
        Thread {
            // Any exception, including network failure, is only logged with the event name and
            // never rethrown.
            try {
                val resp = client.newCall(request).execute()
                Log.d(TAG, "Custodia ${event.name}: ${resp.code}")
                // Non-2xx status codes are only logged, with no retry.
                resp.close()
            } catch (e: Exception) {
                Log.w(TAG, "Custodia log failed (${event.name}): ${e.message}")
            }
        }.start()
    }

    /** HMAC-SHA256 de "${cameraId}:${ts}" con la clave de dispositivo. */
    private fun buildHmac(cameraId: String, ts: Long, key: String): String {
        // For example, cameraId "cam1" and ts 42 give "cam1:42".
        val message = "$cameraId:$ts"
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        // Each byte becomes two lowercase hex digits, with -1 giving "ff", so the 32-byte digest
        // is 64 characters.
        return mac.doFinal(message.toByteArray()).joinToString("") { "%02x".format(it) }
    }

}

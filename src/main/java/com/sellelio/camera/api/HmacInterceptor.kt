/*
 * Signs each outgoing OkHttp request with HMAC-SHA256 over the camera ID and the current Unix
 * time, keyed by the stored HMAC key. It adds the ID, the time and the hex signature as headers.
 */
package com.sellelio.camera.api

import android.content.Context
import com.sellelio.camera.security.KeyStoreManager
import com.sellelio.camera.security.getCameraId
import com.sellelio.camera.security.getHmacKey
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Interceptor
import okhttp3.Response

class HmacInterceptor(private val context: Context) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val ksm = KeyStoreManager(context)
        // A missing camera ID is signed and sent as the literal "unknown".
        val cameraId = ksm.getCameraId(context) ?: "unknown"
        // Without a stored key, the request goes out unchanged with no headers.
        val hmacKey = ksm.getHmacKey(context)
            ?: return chain.proceed(chain.request())

        // The time is in whole seconds, so the signed message looks like "cam1:1700000000".
        val timestamp = System.currentTimeMillis() / 1000L
        val message = "$cameraId:$timestamp"
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(hmacKey.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // Each digest byte becomes two lowercase hex digits, so the 32-byte digest gives 64
        // characters.
        val signature = mac.doFinal(message.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

        val request = chain.request().newBuilder()
            .addHeader("X-Camera-ID", cameraId)
            .addHeader("X-Timestamp", timestamp.toString())
            .addHeader("X-Agent-HMAC", signature)
            .build()
        return chain.proceed(request)
    }
}

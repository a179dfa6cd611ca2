package com.sellelio.camera.service

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.camera.core.ImageProxy
import com.sellelio.camera.api.ApiClient
import com.sellelio.camera.mdm.PolicyEnforcer
import java.io.ByteArrayOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends the analyzer's frames to the server while a recording runs.
 *
 * POST /api/camera/stream, multipart camera_id, timestamp, frame (image/jpeg), signed by
 * HmacInterceptor. Frames are sent on the analyzer's thread, so ImageAnalysis's KEEP_ONLY_LATEST
 * drops the frames that arrive meanwhile.
 */
class LiveStreamManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "SelleLio.LSM"
        private const val JPEG_QUALITY = 70

        @Volatile private var instance: LiveStreamManager? = null

        fun getInstance(ctx: Context): LiveStreamManager =
            instance ?: synchronized(this) {
                instance ?: LiveStreamManager(ctx.applicationContext).also { instance = it }
            }
    }

    private val client by lazy { ApiClient.buildOkHttpClient(context) }

    /** Set between start and stop; frames pushed outside that window are only closed. */
    @Volatile private var cameraId: String? = null

    fun start(cameraId: String) {
        this.cameraId = cameraId
        Log.i(TAG, "Live stream started for $cameraId")
    }

    fun stop() {
        cameraId = null
        Log.i(TAG, "Live stream stopped")
    }

    /** Sends one frame as JPEG. The ImageProxy is always closed, or no further frames arrive. */
    fun pushFrame(image: ImageProxy) {
        try {
            val camId = cameraId ?: return
            if (PolicyEnforcer(context).getCurrentPolicy().streamWifiOnly && !isOnWifi()) return

            val jpeg = ByteArrayOutputStream().also {
                image.toBitmap().compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
            }.toByteArray()
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("camera_id", camId)
                .addFormDataPart("timestamp", (System.currentTimeMillis() / 1000L).toString())
                .addFormDataPart("frame", "frame.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
                .build()
            val request = Request.Builder()
                .url("${ApiClient.getServerUrl(context)}/api/camera/stream")
                .post(body)
                .build()
            client.newCall(request).execute().close()
        } catch (e: Exception) {
            Log.w(TAG, "Frame not sent: ${e.message}")
        } finally {
            image.close()
        }
    }

    private fun isOnWifi(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
}

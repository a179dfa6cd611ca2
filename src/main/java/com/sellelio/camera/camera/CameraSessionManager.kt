package com.sellelio.camera.camera

import android.content.Context
import android.util.Log
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.Executors

// ─── CameraSessionManager ────────────────────────────────────────────────────

/**
 * Owns the CameraX provider, use-case wiring, and the ImageAnalysis frame feed.
 *
 * ImageAnalysis is added to every rebind when non-null. The analyzer thread
 * delivers raw frames via [onVideoFrame].
 */
class CameraSessionManager(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val previewView: PreviewView,
    private val onError: (String) -> Unit,
) {
    private val TAG = "SelleLio.CSM"

    /**
     * Resolved once per instance from the first camera ID; switchCamera() keeps using it for the
     * other lens.
     */
    val profile: CameraProfile = CameraProfileRegistry.profileFor(context)

    private var provider: ProcessCameraProvider? = null
    private var activeVideoCapture: VideoCapture<Recorder>? = null
    private var activeImageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null
    private val executor = ContextCompat.getMainExecutor(context)
    private val analysisExecutor = Executors.newSingleThreadExecutor()

    // ── Video frame callback ──────────────────────────────────────────────────
    var onVideoFrame: ((ImageProxy) -> Unit)? = null

    // ── VideoCapture lifecycle callbacks ──────────────────────────────────────
    /** Called after VideoCapture is bound. */
    var onVideoCaptureReady: ((VideoCapture<Recorder>) -> Unit)? = null
    /** Called before VideoCapture is removed. */
    var onVideoCaptureReleased: (() -> Unit)? = null

    private var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

    fun switchCamera() {
        // Toggles between the two defaults. Before start() completes or after stop(), rebind()
        // returns early and the choice applies on the next bind.
        cameraSelector = if (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA)
            CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        rebind()
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    fun start() {
        previewView.scaleType = PreviewView.ScaleType.FIT_CENTER

        val future = ProcessCameraProvider.getInstance(context)
        // Runs on the main executor. Until it does, provider is null and attach calls only store
        // their use case.
        future.addListener({
            provider = future.get()
            rebind()
        }, executor)
    }

    /**
     * Drops VideoCapture without calling onVideoCaptureReleased; only detachVideoCapture()
     * notifies.
     */
    fun stop() {
        provider?.unbindAll()
        provider = null
        activeVideoCapture = null
        activeImageCapture = null
        // imageAnalysis is kept and bound again on next start()
    }

    // ── Core rebind — call whenever use-cases change ──────────────────────────

    private fun rebind() {
        val prov = provider ?: return
        // Everything is unbound and a fresh Preview is built on each call, so the stored fields
        // alone decide what gets bound again.
        prov.unbindAll()

        val preview = Preview.Builder()
            .build()
            .also { it.setSurfaceProvider(previewView.surfaceProvider) }

        val useCases = mutableListOf<UseCase>(preview)

        // ImageAnalysis follows Preview when present
        imageAnalysis?.let { useCases += it }

        activeVideoCapture?.let { useCases += it }
        activeImageCapture?.let { useCases += it }

        try {
            val camera = prov.bindToLifecycle(
                lifecycleOwner, cameraSelector, *useCases.toTypedArray()
            )

            // Reapplied after every successful bind when the profile asks for it, cancelling any
            // focus or metering regions.
            if (profile.forceAeReset) {
                camera.cameraControl.cancelFocusAndMetering()
            }

            Log.i(TAG, "Rebound [${profile.modelKey}]: ${useCases.map { it::class.simpleName }}")
        } catch (e: Exception) {
            // On failure nothing is bound, since unbindAll() already ran; the caller only sees
            // "CAM ERR".
            Log.e(TAG, "rebind() failed: ${e.message}", e)
            onError("CAM ERR")
        }
    }

    // ── VideoCapture hot-attach ───────────────────────────────────────────────

    /**
     * Attaches the VideoCapture use-case and notifies [onVideoCaptureReady].
     */
    fun attachVideoCapture(vc: VideoCapture<Recorder>) {
        // Stored before rebind() so the bind includes it. The listener fires even if no provider
        // is set yet.
        activeVideoCapture = vc
        rebind()
        onVideoCaptureReady?.invoke(vc)
        Log.i(TAG, "VideoCapture attached")
    }

    fun detachVideoCapture() {
        // Notify listeners BEFORE the reference is dropped so they can stop/flush
        onVideoCaptureReleased?.invoke()
        activeVideoCapture = null
        rebind()
        Log.i(TAG, "VideoCapture detached")
    }

    // ── ImageAnalysis hot-attach ──────────────────────────────────────────────

    /**
     * Attach an ImageAnalysis and route frames to [onVideoFrame].
     */
    fun attachImageAnalysis() {
        // 640x480 is a target, not a guarantee. KEEP_ONLY_LATEST drops frames while the handler is
        // busy. The handler owns each ImageProxy and must close it, or no further frames arrive;
        // with no handler set, the frame is closed here.
        val analysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(640, 480))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
            .also { ia ->
                ia.setAnalyzer(analysisExecutor) { proxy ->
                    onVideoFrame?.invoke(proxy) ?: proxy.close()
                }
            }
        imageAnalysis = analysis
        rebind()
    }

    fun detachImageAnalysis() {
        imageAnalysis = null
        rebind()
    }

    // ── Snapshot capture — ImageCapture is bound only for one capture
    fun takeSnapshot(outputFile: File, onSaved: (File) -> Unit, onFail: (String) -> Unit) {
        val ic = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
        // Bound only for this capture; both callbacks below clear it and rebind before notifying
        // the caller.
        activeImageCapture = ic
        rebind()

        ic.takePicture(
            ImageCapture.OutputFileOptions.Builder(outputFile).build(),
            executor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(results: ImageCapture.OutputFileResults) {
                    Log.i(TAG, "Snapshot saved: ${outputFile.absolutePath}")
                    activeImageCapture = null
                    rebind()
                    onSaved(outputFile)
                }
                override fun onError(exc: ImageCaptureException) {
                    Log.e(TAG, "Snapshot error: ${exc.message}", exc)
                    activeImageCapture = null
                    rebind()
                    onFail(exc.message ?: "snapshot error")
                }
            }
        )
    }
}

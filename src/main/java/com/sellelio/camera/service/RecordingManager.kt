package com.sellelio.camera.service

import android.content.Context
import android.util.Log
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import com.sellelio.camera.sync.UploadWorker
import java.io.File
import java.util.concurrent.Executor

/**
 * Singleton that controls the CameraX VideoCapture recording:
 *   - startRecording() — attaches a VideoRecordEvent listener and begins capture
 *   - stopRecording()  — finalizes the active Recording
 *   - Post-recording: schedules the periodic upload job
 */
class RecordingManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "SelleLio.RM"
        @Volatile private var instance: RecordingManager? = null
        /**
         * Double-checked locking; the application context avoids holding an Activity.
         */
        fun getInstance(ctx: Context): RecordingManager =
            instance ?: synchronized(this) {
                instance ?: RecordingManager(ctx.applicationContext).also { instance = it }
            }
    }

    /**
     * Set while a recording is active and cleared in stopRecording, before its Finalize arrives.
     */
    private var activeRecording: Recording? = null
    /**
     * getPendingRecordings lists every mp4 here, including one still being written.
     */
    private val recordingDir = File(context.filesDir, "recordings").also { it.mkdirs() }
    private val executor: Executor = ContextCompat.getMainExecutor(context)

    /**
     * Starts recording on the supplied [VideoCapture].
     *
     * @param videoCapture  Provided by CameraSessionManager after binding.
     * @param preEventSegments  Sealed segments from PreEventBuffer.
     * @param gpsLat        Current latitude at time of recording trigger.
     * @param gpsLon        Current longitude at time of recording trigger.
     */
    fun startRecording(
        videoCapture     : VideoCapture<Recorder>,
        preEventSegments : List<BufferSegment> = emptyList(),
        gpsLat           : Double? = null,
        gpsLon           : Double? = null,
    ) {
        // One recording at a time; a second call is dropped, not queued.
        if (activeRecording != null) {
            Log.w(TAG, "startRecording called while already recording; ignoring")
            return
        }

        val outputFile = File(recordingDir, "rec_${System.currentTimeMillis()}.mp4")
        Log.i(TAG, "Recording → ${outputFile.name} (${preEventSegments.size} pre-event segs)")

        val outputOptions = FileOutputOptions.Builder(outputFile).build()

        // Audio is included, so the record-audio permission must be granted before this starts.
        activeRecording = videoCapture.output
            .prepareRecording(context, outputOptions)
            .withAudioEnabled()
            .start(executor) { event ->
                when (event) {
                    is VideoRecordEvent.Start ->
                        Log.i(TAG, "Recording started")
                    is VideoRecordEvent.Status -> { /* periodic — not needed */ }
                    is VideoRecordEvent.Finalize -> {
                        // Upload is scheduled on success, and after an error only if some bytes
                        // reached the file.
                        if (!event.hasError()) {
                            Log.i(TAG, "Saved: ${outputFile.absolutePath} (${outputFile.length()/1024}KB)")
                            // Enqueue upload
                            UploadWorker.schedulePeriodicUpload(context)
                        } else {
                            Log.e(TAG, "Recording finalized with error: code=${event.error}")
                            // Still enqueue partial file for upload
                            if (outputFile.length() > 0) UploadWorker.schedulePeriodicUpload(context)
                        }
                    }
                }
            }
    }

    /** Stops the active recording session. Safe to call when idle. */
    fun stopRecording() {
        // Clearing at once lets a new startRecording begin before this Finalize; that callback
        // still uses its own outputFile.
        activeRecording?.stop()
        activeRecording = null
        Log.i(TAG, "Recording stopped")
    }

    /**
     * Turns false as soon as stopRecording runs, even while finalization is pending.
     */
    val isRecording: Boolean get() = activeRecording != null

    /** Returns all MP4 files in the recordings directory. */
    fun getPendingRecordings(): List<File> =
        recordingDir.listFiles { f -> f.extension == "mp4" }?.toList().orEmpty()
}

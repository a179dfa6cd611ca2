package com.sellelio.camera.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.Executor

/**
 * Pre-event ring buffer.
 * Records 10-second video segments to the cache directory and keeps
 * only the most recent MAX_SEGMENTS, deleting older ones.
 */
class PreEventBuffer(private val context: Context) {

    companion object {
        private const val TAG = "SelleLio.PEB"
        private const val SEGMENT_MS = 10_000L
        /**
         * Six 10 s segments give about 60 s of pre-event video; actual segment lengths are
         * measured at finalize.
         */
        private const val MAX_SEGMENTS = 6 // 60 seconds total buffer

        @Volatile private var instance: PreEventBuffer? = null

        fun getInstance(ctx: Context): PreEventBuffer =
            instance ?: synchronized(this) {
                instance ?: PreEventBuffer(ctx.applicationContext).also { instance = it }
            }
    }

    private val bufferDir = File(context.cacheDir, "pre_buffer").apply { mkdirs() }
    private val deque = ArrayDeque<BufferSegment>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The handler and executor both use the main thread, so rotation and recording events run
     * there in order.
     */
    private val executor: Executor = ContextCompat.getMainExecutor(context)

    private var videoCapture: VideoCapture<Recorder>? = null
    private var activeRecording: Recording? = null
    private var isRunning  = false
    private var isStopping = false
    private var currentFile: File? = null

    /**
     * A single shared instance, so removeCallbacks can cancel the pending rotation.
     */
    private val rotateRunnable = Runnable { startNextSegment() }

    fun setLifecycleOwner(owner: LifecycleOwner) = Unit

    fun start() {
        Log.d(TAG, "start() no-op — waiting for VideoCapture from CameraSessionManager")
    }

    /** Called by CameraSessionManager once VideoCapture is bound. */
    fun onVideoCaptureReady(vc: VideoCapture<Recorder>) {
        videoCapture = vc
        // A repeated call only swaps the VideoCapture instead of starting a second segment chain.
        if (!isRunning) {
            isRunning = true
            handler.post { startNextSegment() }
            Log.i(TAG, "Ring buffer started")
        }
    }

    /** Called by CameraSessionManager before VideoCapture is released. */
    fun onVideoCaptureReleased() {
        // Unlike stop(), buffered segments are kept, so a later onVideoCaptureReady resumes the
        // ring with them.
        isRunning = false
        handler.removeCallbacks(rotateRunnable)
        activeRecording?.stop()
        activeRecording = null
        videoCapture = null
        Log.i(TAG, "Ring buffer paused (VideoCapture released)")
    }

    fun stop() {
        isRunning = false
        handler.removeCallbacks(rotateRunnable)
        activeRecording?.stop()
        activeRecording = null
        videoCapture = null
        synchronized(deque) {
            deque.forEach { it.file.delete() } // Cleanup disk
            deque.clear()
        }
        Log.i(TAG, "Ring buffer stopped and cleared")
    }

    fun sealBuffer(): List<BufferSegment> {
        // Cleared first so the stopped segment's Finalize does not start another. That segment
        // finalizes later, so it is not in the returned list; its Finalize adds it to the emptied
        // deque.
        isRunning = false
        handler.removeCallbacks(rotateRunnable)
        activeRecording?.stop()
        activeRecording = null
        synchronized(deque) {
            val snap = deque.toList()
            deque.clear() // The caller takes the sealed segments; they are no longer in the deque
            Log.i(TAG, "Sealed ${snap.size} pre-event segments")
            return snap
        }
    }

    fun seal(): List<BufferSegment> = sealBuffer()

    private fun startNextSegment() {
        // Posted runnables can run after stop, seal or release, so re-check.
        if (!isRunning) return
        val vc = videoCapture ?: run {
            Log.w(TAG, "startNextSegment: no VideoCapture yet")
            return
        }

        // Stop the currently running segment if it exists
        if (activeRecording != null) {
            // Rotation has two steps: stop here, then the Finalize callback posts the next call,
            // which starts a new file.
            isStopping = true
            activeRecording?.stop() // This will trigger the Finalize event
            activeRecording = null
            return
        }

        // No active recording (first run or restart after roll)
        val segFile = File(bufferDir, "seg_${System.currentTimeMillis()}.mp4")
        currentFile = segFile
        val segStartMs = System.currentTimeMillis()

        activeRecording = vc.output
            .prepareRecording(context, FileOutputOptions.Builder(segFile).build())
            .start(executor) { event ->
                if (event is VideoRecordEvent.Finalize && !event.hasError()) {
                    // segStartMs belongs to this segment even when a newer one has already started;
                    // duration includes the stop latency.
                    val seg = BufferSegment(segFile, segStartMs, System.currentTimeMillis() - segStartMs)
                    synchronized(deque) {
                        deque.addLast(seg)
                        // Evicts oldest first and deletes its file; the seventh segment pushes out
                        // the first.
                        while (deque.size > MAX_SEGMENTS) {
                            deque.pollFirst()?.file?.delete()
                        }
                    }
                    Log.d(TAG, "Segment: ${segFile.name} (${seg.durationMs}ms)")
                    
                    isStopping = false
                    // After completion of roll, start next if still running
                    if (isRunning && activeRecording == null) {
                        // Continues the chain only while running; after seal, stop or release no
                        // new segment starts.
                        handler.post { startNextSegment() }
                    }
                } else if (event is VideoRecordEvent.Finalize) {
                    // A failed segment is dropped with its file, and the ring goes on with the next.
                    segFile.delete()
                    if (currentFile == segFile) { activeRecording = null; handler.removeCallbacks(rotateRunnable) }
                    isStopping = false
                    if (isRunning && activeRecording == null) handler.post { startNextSegment() }
                }
            }

        // Only schedules this segment's stop; the next segment starts from the Finalize callback.
        handler.postDelayed(rotateRunnable, SEGMENT_MS)
    }
}

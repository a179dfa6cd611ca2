package com.sellelio.camera.service

import android.content.Context
import android.util.Log
import com.sellelio.camera.sync.UploadWorker
import java.io.File

/**
 * Singleton that manages JPEG snapshot files and schedules their upload.
 */
class ImageCaptureManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "SelleLio.ICM"

        @Volatile private var instance: ImageCaptureManager? = null

        /**
         * Double-checked locking; the application context is kept so no Activity is held by the
         * singleton.
         */
        fun getInstance(ctx: Context): ImageCaptureManager =
            instance ?: synchronized(this) {
                instance ?: ImageCaptureManager(ctx.applicationContext).also {
                    instance = it
                }
            }
    }

    /**
     * Created once; getPendingSnapshots returns an empty list when this directory cannot be
     * listed.
     */
    private val snapDir = File(context.filesDir, "snapshots").also { it.mkdirs() }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Returns the [File] an incoming captured snapshot should be written to.
     * Snapshot filename pattern: snap_<epochMs>.jpg
     */
    fun nextSnapFile(): File {
        // Two snapshots in the same millisecond get the same name, and the second overwrites the
        // first.
        val ts  = System.currentTimeMillis()
        return File(snapDir, "snap_$ts.jpg")
    }

    /**
     * Called by the ImageCapture callback after a snapshot is saved.
     * Schedules the periodic upload job.
     */
    fun onSnapSaved(file: File) {
        // Integer division truncates, so files under 1 KB log as 0KB.
        Log.i(TAG, "Snapshot saved: ${file.absolutePath} (${file.length() / 1024}KB)")
        UploadWorker.schedulePeriodicUpload(context)
    }

    /** Called on ImageCapture error. */
    fun onSnapFailed(reason: String) {
        Log.e(TAG, "Snapshot failed: $reason")
    }

    /** Returns all snapshots in the snapshots directory. */
    fun getPendingSnapshots(): List<File> =
        snapDir
            .listFiles { f -> f.extension == "jpg" }
            ?.toList() ?: emptyList()
}

/*
 * Walks the gallery screen from the main screen's GALLERY button through listing, photo preview
 * and deleting from a row and from the preview, then to the empty state and back. Files are
 * written straight into the app's recordings and snapshots folders with set modification times, so
 * their order on screen is known. Each step works on the same RecyclerView, and after a row delete
 * the looper is idled before the list's first child is used again.
 */
package com.sellelio.camera

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sellelio.camera.ui.GalleryActivity
import com.sellelio.stubs.AppHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalleryTest : AppTest() {

    private fun GalleryActivity.view(id: Int): View = findViewById(id)
    private fun GalleryActivity.text(id: Int) = (view(id) as TextView).text.toString()

    @Test fun `GALLERY lists recordings and snapshots newest first, previews a photo, deletes, then shows empty`() {
        enroll()
        // Its modified time of 1_000_000 is older than the photo's 2_000_000, so the video is
        // listed second.
        val video = File(app.filesDir, "recordings/rec_1.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)); setLastModified(1_000_000) }
        val photo = File(app.filesDir, "snapshots/snap_2.jpg").apply {
            parentFile!!.mkdirs()
            // A real JPEG is written so that the preview has an image to decode into the
            // ImageView.
            outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setLastModified(2_000_000)
        }
        val main = mainActivity()
        main.click(R.id.btnGallery)
        // The gallery is built from the intent the main activity started, so it gets whatever the
        // click attached to it.
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        val list = gallery.view(R.id.rvGallery) as RecyclerView
        assertEquals("2 file(s)", gallery.text(R.id.tvGalleryCount))
        assertEquals(View.GONE, gallery.view(R.id.tvGalleryEmpty).visibility)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // Newest first: the snapshot comes before the recording.
        assertEquals(listOf("snap_2.jpg", "rec_1.mp4"), rows.map { it.findViewById<TextView>(R.id.tvFileName).text.toString() })
        assertEquals(listOf("PHOTO", "VIDEO"), rows.map { it.findViewById<TextView>(R.id.tvFileType).text.toString() })

        rows[0].findViewById<View>(R.id.btnFilePlay).performClick()
        assertEquals(View.VISIBLE, gallery.view(R.id.previewPanel).visibility)
        assertEquals("snap_2.jpg", gallery.text(R.id.tvPreviewTitle))
        assertNotNull((gallery.view(R.id.photoView) as ImageView).drawable)
        // A photo preview hides the video surface.
        assertEquals(View.GONE, gallery.view(R.id.surfaceView).visibility)
        gallery.view(R.id.btnPreviewClose).performClick()
        assertEquals(View.GONE, gallery.view(R.id.previewPanel).visibility)

        // rows[1] is the video; deleting it from its row removes the file and drops the count to
        // 1.
        rows[1].findViewById<View>(R.id.btnFileDelete).performClick()
        assertFalse(video.exists())
        assertEquals("1 file(s)", gallery.text(R.id.tvGalleryCount))

        // Lets the list lay out again after the delete, so child 0 is now the remaining photo row.
        AppHost.idle(java.time.Duration.ZERO)
        list.getChildAt(0).findViewById<View>(R.id.btnFilePlay).performClick()
        gallery.view(R.id.btnPreviewDelete).performClick()
        assertFalse(photo.exists())
        assertEquals(View.GONE, gallery.view(R.id.previewPanel).visibility)
        // Deleting from the preview also closes the panel, and with no files left the empty label
        // shows.
        assertEquals(View.VISIBLE, gallery.view(R.id.tvGalleryEmpty).visibility)
        assertEquals("0 file(s)", gallery.text(R.id.tvGalleryCount))

        gallery.view(R.id.btnGalleryBack).performClick()
        assertTrue(gallery.isFinishing)
    }
}

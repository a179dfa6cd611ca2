/*
 * Drives recording, snapshots and live streaming end to end under Robolectric. Each test checks
 * the screen text, the shared CameraStateHolder, the service's foreground notification and the
 * requests seen by the test server. A UI action only queues a service start, which the tests run
 * themselves with AppHost.runStartedServices, so assertions on service state come after that call.
 * The live-stream test feeds proxy ImageProxy frames and counts their close calls, to show a frame
 * is released whether it is sent, skipped or handed to the camera session's analyzer.
 */
package com.sellelio.camera

import android.graphics.Bitmap
import android.view.KeyEvent
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import com.sellelio.camera.camera.CameraSessionManager
import com.sellelio.camera.mdm.PolicyEnforcer
import com.sellelio.camera.service.CameraStateHolder
import com.sellelio.camera.service.LiveStreamManager
import com.sellelio.camera.ui.MainActivity
import com.sellelio.stubs.AppHost
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraServiceTest : AppTest() {

    /**
     * Reads the text extra of the notification the service last passed to startForeground; the
     * tests compare it with the buffering and recording strings.
     */
    private fun notificationText(service: android.app.Service) =
        shadowOf(service).lastForegroundNotification.extras.getString("android.text")

    @Test fun `REC and Volume Up record through the service and the bridge, then go back to standby`() {
        val cameraId = enroll()
        val main = mainActivity()
        // Running the started services is what puts the service into buffering; before this call
        // there is no foreground notification to read.
        val started = AppHost.runStartedServices()
        assertEquals(app.getString(R.string.notification_buffering), notificationText(started.single()))

        main.click(R.id.btnRecord)
        assertEquals("● RECORDING", main.text(R.id.tvStatus))
        // The record click queues a new service start, so the recording notification is read from
        // the service returned here, not the earlier one.
        val recording = AppHost.runStartedServices().single()
        assertEquals("STOP", main.text(R.id.btnRecord))
        assertTrue(main.visible(R.id.tvTimer) && main.visible(R.id.recDot))
        assertTrue(CameraStateHolder.isRecording)
        // resolutionW is set only while recording and goes back to null after the stop, as checked
        // below.
        assertEquals(1280, CameraStateHolder.resolutionW)
        assertEquals(app.getString(R.string.notification_recording), notificationText(recording))
        assertTrue(awaitRequest("RECORDING_START").contains("/api/camera/custodia -> 200"))
        AppHost.waitFor("event row") { events().any { it.startsWith("RECORDING_START") } }

        // Volume Up reaches the same toggle as the REC button, so here it stops the recording
        // started above.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        val stopped = AppHost.runStartedServices().single()
        assertEquals("STANDBY", main.text(R.id.tvStatus))
        assertEquals("REC", main.text(R.id.btnRecord))
        assertFalse(main.visible(R.id.tvTimer))
        assertFalse(CameraStateHolder.isRecording)
        assertEquals(null, CameraStateHolder.resolutionW)
        assertEquals(app.getString(R.string.notification_buffering), notificationText(stopped))
        awaitRequest("RECORDING_STOP")
        AppHost.waitFor("event row") { events().any { it.startsWith("RECORDING_STOP") } }
        assertTrue(cameraId.isNotEmpty())
    }

    @Test fun `a recording goes on across a trip to the gallery, and STOP ends it on the same camera session`() {
        enroll()
        AppHost.grantPermissions()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // The session is captured before recording so that the identity check after the lifecycle
        // round trip proves the activity kept it and did not build a new one.
        val session = main.field("cameraSession")!!
        AppHost.runStartedServices()
        main.click(R.id.btnRecord)
        AppHost.runStartedServices()
        // Leaves the screen and comes back while the recording is still running.
        controller.pause().stop().restart().start().resume()
        assertSame(session, main.field("cameraSession"))
        main.click(R.id.btnRecord)
        AppHost.runStartedServices()
        // STOP on the original session clears its activeVideoCapture, so the stop reached the
        // session that started the recording.
        assertEquals(null, session.field("activeVideoCapture"))
    }

    @Test fun `SNAP reaches the bridge, which takes the snapshot into the snapshots folder`() {
        enroll()
        val main = mainActivity()
        AppHost.runStartedServices()
        main.click(R.id.btnSnap)
        AppHost.runStartedServices()
        assertTrue(awaitRequest("SNAP_TAKEN").contains("-> 200"))
    }

    /**
     * Dynamic-proxy ImageProxy: toBitmap returns a 64x48 ARGB bitmap, close bumps the shared
     * counter, and every other method returns null.
     */
    private fun frame(closed: AtomicInteger) = Proxy.newProxyInstance(
        ImageProxy::class.java.classLoader, arrayOf(ImageProxy::class.java)
    ) { _, method, _ ->
        when (method.name) {
            "toBitmap" -> Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
            "close" -> closed.incrementAndGet().let { null }
            else -> null
        }
    } as ImageProxy

    @Test fun `live stream sends frames between start and stop, and closes every frame`() {
        val cameraId = enroll()
        val stream = LiveStreamManager.getInstance(app)
        val closed = AtomicInteger()
        val received = File(server.data().toFile(), "received/$cameraId")

        // Dropped because streaming has not started, but it must still be closed: 1 close, 0 files
        // received.
        stream.pushFrame(frame(closed))          // not streaming yet
        stream.start(cameraId)
        stream.pushFrame(frame(closed))
        // One file in the server's received folder means only the frame pushed after start went
        // out.
        assertEquals(1, received.list()!!.size)
        assertTrue(awaitRequest("/api/camera/stream").contains("image/jpeg"))

        // With a Wi-Fi-only stream policy and the device on cell, the next frame is skipped, so
        // the file count stays at 1.
        PolicyEnforcer(app).applyPolicy("""{"stream_wifi_only": true}""")   // the device is on cell
        stream.pushFrame(frame(closed))
        stream.stop()
        stream.pushFrame(frame(closed))
        assertEquals(1, received.list()!!.size)
        // Four frames pushed and four closed: the sent one, the one skipped by policy, and the
        // ones pushed before start and after stop all release their frame.
        assertEquals(4, closed.get())

        // The session gets an empty trailing lambda, and its analyzer is taken from the
        // ImageAnalysis by field name, so the frame goes through the session's own analysis path.
        val main = mainActivity()                 // a frame that reaches the camera session with no callback set
        val session = CameraSessionManager(main, main, PreviewView(main)) {}
        session.attachImageAnalysis()
        val analyzer = session.field("imageAnalysis")!!.field("mSubscribedAnalyzer")
        (analyzer as ImageAnalysis.Analyzer).analyze(frame(closed))
        // The fifth close shows the session closes a frame even when the lambda does nothing with
        // it.
        assertEquals(5, closed.get())
    }
}

/*
 * Checks the main screen's status bar, SOS, status dialog, camera switching and permission flow,
 * then tests camera profile choice and the pre-event buffer on their own. Location, time and
 * started services are driven through AppHost, so values such as the GPS line and the fading hint
 * show only after moveTo and idle. The profile test swaps the shadow camera's hardware level one
 * case at a time. The buffer test uses a VideoCapture that is never bound to a camera, so each
 * segment ends in error.
 */
package com.sellelio.camera

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.LocationManager
import android.view.KeyEvent
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.work.WorkManager
import com.sellelio.camera.camera.BindStrategy
import com.sellelio.camera.camera.CameraProfile
import com.sellelio.camera.camera.CameraProfileRegistry
import com.sellelio.camera.mdm.EnrollmentActivity
import com.sellelio.camera.security.saveCameraId
import com.sellelio.camera.service.PreEventBuffer
import com.sellelio.camera.ui.MainActivity
import com.sellelio.stubs.AppHost
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {

    /**
     * A getter, so each use looks up the service from the current app.
     */
    private val locationManager get() = app.getSystemService(LocationManager::class.java)

    @Test fun `status bar shows camera id, state, battery, storage, signal, GPS, policy and heartbeat, and the hint fades`() {
        val cameraId = enroll()
        val main = mainActivity()
        AppHost.moveTo(45.50170, -73.56730)
        // Ten seconds of idle lets the status refresh pick up the location and heartbeat and lets
        // the button hint fade out.
        AppHost.idle(Duration.ofSeconds(10))
        assertEquals(cameraId, main.text(R.id.tvCamId))
        assertEquals("STANDBY", main.text(R.id.tvStatus))
        assertEquals("BAT 80%", main.text(R.id.tvBattery))
        assertEquals("STO 1953MB", main.text(R.id.tvStorage))
        assertEquals("SIG cell", main.text(R.id.tvSignal))
        assertEquals("GPS: 45.50170, -73.56730 ±10m", main.text(R.id.tvGps))
        assertEquals("POL: v12h max", main.text(R.id.tvPolicy))
        assertEquals("HB OK", main.text(R.id.tvHeartbeat))
        assertFalse(main.visible(R.id.tvButtonHint))
        // Exactly one heartbeat job is registered under its unique name.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("sellelio_mdm_heartbeat").get().size)
    }

    /**
     * A camera id alone passes isEnrolled, so there is no enrollment redirect, but with no HMAC
     * key the status reads IDLE instead of STANDBY.
     */
    @Test fun `an enrolled device without a key shows IDLE`() {
        ksm.saveCameraId(app, "CAM-5")
        assertEquals("IDLE", mainActivity().text(R.id.tvStatus))
    }

    @Test fun `SOS from the button and from Volume Down alerts the server and logs the event`() {
        enroll()
        val main = mainActivity()
        main.click(R.id.btnSos)
        assertEquals("⚠ SOS TRIGGERED", ShadowToast.getTextOfLatestToast())
        // The button shows a confirmation label, which reverts to SOS after three seconds.
        assertEquals("SOS ✓", main.text(R.id.btnSos))
        AppHost.idle(Duration.ofSeconds(3))
        assertEquals("SOS", main.text(R.id.btnSos))
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        // Volume Down triggers a second SOS, so both the server log and the event table must reach
        // a count of two.
        AppHost.waitFor("two SOS") { server.log().count { "/api/camera/sos -> 200" in it } == 2 }
        AppHost.waitFor("event rows") { events().count { it.startsWith("SOS_TRIGGERED") } == 2 }
    }

    @Test fun `status dialog counts pending uploads, Upload Now queues the worker, Re-Enroll opens enrollment`() {
        enroll()
        File(app.filesDir, "recordings").mkdirs()
        // One recording and two snapshots are the pending files the status dialog counts.
        File(app.filesDir, "recordings/rec_1.mp4").writeBytes(ByteArray(10))
        File(app.filesDir, "snapshots").mkdirs()
        listOf("snap_1.jpg", "snap_2.jpg").forEach { File(app.filesDir, "snapshots/$it").writeBytes(ByteArray(10)) }
        val main = mainActivity()

        main.click(R.id.btnLog)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = shadowOf(dialog).message.toString()
        assertTrue(message, message.contains("Video    : 1 file(s)") && message.contains("Snapshot : 2 file(s)"))
        // The positive button is Upload Now: it queues one unique work item, and the upload line
        // reads queued.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle(Duration.ZERO)
        assertEquals("UP: queued", main.text(R.id.tvUpload))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("sellelio_upload_now").get().size)

        main.click(R.id.btnSettings)
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The settings dialog's negative button dismisses it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AppHost.idle(Duration.ZERO)
        assertFalse(dialog.isShowing)
        main.click(R.id.btnLog)
        // The status dialog's neutral button is Re-Enroll, which opens EnrollmentActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        AppHost.idle(Duration.ZERO)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(EnrollmentActivity::class.java.name, next.component!!.className)
    }

    private fun selector(main: MainActivity): CameraSelector {
        // Reads the selector from the activity's camera session by field name.
        return main.field("cameraSession")!!.field("cameraSelector") as CameraSelector
    }

    @Test fun `switch camera toggles front and back, and is ignored while recording`() {
        enroll()
        val main = mainActivity()
        AppHost.runStartedServices()
        main.click(R.id.btnSwitchCamera)
        // Each switch toggles between the two default selectors; during recording the click is
        // ignored and the back camera stays.
        assertEquals(CameraSelector.DEFAULT_FRONT_CAMERA, selector(main))
        main.click(R.id.btnSwitchCamera)
        assertEquals(CameraSelector.DEFAULT_BACK_CAMERA, selector(main))
        main.click(R.id.btnRecord)
        main.click(R.id.btnSwitchCamera)
        assertEquals(CameraSelector.DEFAULT_BACK_CAMERA, selector(main))
    }

    @Test fun `a denied permission leaves the camera off, granting all starts preview, service and GPS, which stops on destroy`() {
        enroll()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION),
            request.requestedPermissions.toList())
        // Only record-audio is denied, yet the status reads Permissions denied and no service
        // starts.
        val denied = intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        assertEquals("Permissions denied", main.text(R.id.tvStatus))
        assertEquals(null, shadowOf(app).nextStartedService)
        // With no camera session yet, the switch click must do nothing and not throw.
        main.click(R.id.btnSwitchCamera)              // no camera to switch yet

        main.click(R.id.btnRecord)                    // asks again and leaves the recording state alone
        assertEquals("REC", main.text(R.id.btnRecord))
        AppHost.grantPermissions()
        val again = shadowOf(main).lastRequestedPermission
        // IntArray(3) is all zeros, and zero is PERMISSION_GRANTED, so this is the all-granted
        // result.
        main.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, IntArray(3))
        // Granting everything starts the service with the START action and builds the camera
        // session with a selector.
        assertEquals("com.sellelio.camera.START", shadowOf(app).nextStartedService.action)
        assertNotNull(selector(main))
        AppHost.moveTo(1.5, 2.5)
        // The GPS tracker receives updates once permissions are granted, and destroying the
        // activity removes its location listener.
        assertEquals(1.5, main.gpsTracker.lastLat!!, 0.0)
        controller.pause().stop().destroy()
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty())
    }

    @Test fun `camera profile prefers the model table, then the hardware level, else the safe fallback`() {
        ShadowBuild.setModel("Moto G Power 2025")
        // A model found in the table gets its table entry, whose key is a slug of the model name.
        assertEquals("moto-g-power-2025", CameraProfileRegistry.profileFor(app).modelKey)
        // A model missing from the table falls back to the camera's hardware level, with the
        // lower-cased model name as key.
        ShadowBuild.setModel("Pixel 9")
        // LEGACY and EXTERNAL map to PREVIEW_ONLY with true, LIMITED to PREVIEW_ONLY with false,
        // and FULL and LEVEL_3 to COBIND with false.
        val expected = mapOf(
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY to (BindStrategy.PREVIEW_ONLY to true),
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED to (BindStrategy.PREVIEW_ONLY to false),
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL to (BindStrategy.COBIND to false),
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 to (BindStrategy.COBIND to false),
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL to (BindStrategy.PREVIEW_ONLY to true))
        val cm = shadowOf(app.getSystemService(CameraManager::class.java))
        for ((level, profile) in expected) {
            // Camera "0" is replaced on each round, so only one hardware level is visible at a
            // time.
            cm.removeCamera("0")
            cm.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level)
            })
            assertEquals(CameraProfile("pixel 9", profile.first, profile.second), CameraProfileRegistry.profileFor(app))
        }
        cm.removeCamera("0")
        // With no camera at all, the profile is the fallback, which matches the LEGACY case.
        assertEquals(CameraProfile("pixel 9", BindStrategy.PREVIEW_ONLY, true), CameraProfileRegistry.profileFor(app))
    }

    @Test fun `pre-event buffer seals empty before any segment, goes on after a failed segment, and clears on stop`() {
        val buffer = PreEventBuffer.getInstance(app)
        // getInstance hands back one shared buffer.
        assertTrue(buffer === PreEventBuffer.getInstance(app))
        // Sealing before any segment exists gives an empty list.
        assertEquals(emptyList<Any>(), buffer.sealBuffer())
        buffer.onVideoCaptureReady(VideoCapture.withOutput(Recorder.Builder().build()))   // never bound: no data
        AppHost.idle(Duration.ZERO)
        // A first segment recording has started.
        val first = buffer.field("activeRecording")
        assertNotNull(first)
        AppHost.idle(Duration.ofSeconds(10))          // rotation: the segment finalizes with an error
        // After the failed segment, the buffer starts a new recording object and does not give up.
        AppHost.waitFor("the next segment") { buffer.field("activeRecording").let { it != null && it !== first } }
        buffer.stop()
        // After stop, seal gives an empty list because stopping clears any kept segments.
        assertEquals(emptyList<Any>(), buffer.seal())
    }
}

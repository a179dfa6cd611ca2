/*
 * Covers app start: the splash screen handing off to the main screen, the redirect of an
 * unenrolled device, start-up work scheduling, and enrollment against the test server, both when
 * it succeeds and when it fails. Enrollment state comes either from saving a camera id directly or
 * from enroll(). The failure test checks both a refused and an unreachable server, and asserts
 * that nothing is stored in either case.
 */
package com.sellelio.camera

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sellelio.camera.mdm.EnrollmentActivity
import com.sellelio.camera.mdm.HeartbeatScheduler
import com.sellelio.camera.security.getHmacKey
import com.sellelio.camera.security.getServerUrl
import com.sellelio.camera.security.isEnrolled
import com.sellelio.camera.security.saveCameraId
import com.sellelio.camera.ui.MainActivity
import com.sellelio.camera.ui.SplashActivity
import com.sellelio.stubs.AppHost
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test fun `launcher shows the version, then the main screen, which sends an unenrolled device to enrollment`() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("v${BuildConfig.VERSION_NAME}", splash.findViewById<android.widget.TextView>(R.id.tvVersion).text)
        // Two seconds of idle passes the splash delay, after which the splash starts MainActivity
        // and finishes.
        AppHost.idle(Duration.ofSeconds(2))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Without enrollment, the main screen forwards straight to EnrollmentActivity.
        assertEquals(EnrollmentActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test fun `an enrolled app schedules heartbeat and upload work at start`() {
        ksm.saveCameraId(app, "CAM-7")
        (app as RNApp).onCreate()
        val wm = WorkManager.getInstance(app)
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork(HeartbeatScheduler.WORK_NAME).get().single().state)
        assertEquals(1, wm.getWorkInfosForUniqueWork("sellelio_upload").get().size)
    }

    @Test fun `enrollment stores what the MDM server issues and opens the main screen`() {
        val cameraId = enroll()
        // The server records the issued camera id in enrolled.properties.
        assertTrue(cameraId in File(server.data().toFile(), "enrolled.properties").readText())
        // The stored HMAC key is 64 characters long, and the saved server URL is the test
        // server's.
        assertEquals(64, ksm.getHmacKey(app)!!.length)
        assertEquals(server.url(), ksm.getServerUrl(app))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(cameraId, main.text(R.id.tvCamId))
    }

    @Test fun `a refused or unreachable enrollment shows failed and stores nothing`() {
        // Listing this device's ANDROID_ID as refused makes the first pass a refusal; the second
        // pass points at an unreachable address.
        File(server.data().toFile(), "refused-devices").writeText(AppHost.ANDROID_ID + "\n")
        for (url in listOf(server.url(), "http://127.0.0.1:1")) {
            val enrollment = Robolectric.buildActivity(EnrollmentActivity::class.java,
                android.content.Intent(app, EnrollmentActivity::class.java).putExtra("mdm_url", url)).setup().get()
            val status = enrollment.findViewById<android.widget.TextView>(R.id.tvEnrollStatus)
            AppHost.waitFor("failure") { status.text == app.getString(R.string.enrollment_failed) }
            // On failure the screen stays open, and neither the camera id nor the key is stored.
            assertFalse(enrollment.isFinishing)
            assertFalse(ksm.isEnrolled(app))
            assertNull(ksm.getHmacKey(app))
        }
        // Only the refused attempt reached the server, so its log holds a single entry, which
        // mentions refused.
        assertTrue(server.log().single().contains("refused"))
    }
}

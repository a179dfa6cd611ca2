package com.sellelio.camera

import android.app.DownloadManager
import android.provider.Settings
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sellelio.camera.api.ApiClient
import com.sellelio.camera.mdm.HeartbeatScheduler
import com.sellelio.camera.mdm.HeartbeatWorker
import com.sellelio.camera.mdm.PolicyEnforcer
import com.sellelio.camera.security.saveMdmUrl
import com.sellelio.camera.sensor.GPSTracker
import com.sellelio.camera.sync.UploadWorker
import com.sellelio.stubs.AppHost
import io.mockk.every
import io.mockk.mockkObject
import io.mockk.unmockkAll
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest : AppTest() {

    private val serial = "RN-" + AppHost.ANDROID_ID.takeLast(12).uppercase()
    private val data get() = server.data().toFile()
    private val wm get() = WorkManager.getInstance(app)

    @After fun unmock() = unmockkAll()

    private fun runHeartbeat(): WorkInfo {
        val request = OneTimeWorkRequestBuilder<HeartbeatWorker>().build()
        wm.enqueue(request)
        return awaitWork(request.id)
    }

    /** Waits until the work finished, or ran once and went back to wait for a retry. */
    private fun awaitWork(id: UUID): WorkInfo {
        AppHost.waitFor("work $id") {
            val info = wm.getWorkInfoById(id).get()!!
            info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0
        }
        return wm.getWorkInfoById(id).get()!!
    }

    @Test fun `heartbeat reports to MDM and fleet, applies a waiting policy, downloads a queued OTA and acks it`() {
        val cameraId = enroll()
        File(data, "policies").mkdirs()
        File(data, "policies/$serial.json").writeText("""{"max_recording_hours": 8, "upload_wifi_only": false}""")
        File(data, "ota").mkdirs()
        File(data, "ota/$serial.json").writeText(
            """{"job_id": "job-1", "firmware_url": "${server.url()}/fw.apk", "firmware_target": "11.16.0"}""")
        mockkObject(ApiClient)
        every { ApiClient.getDeployUrl(any()) } returns server.url()
        GPSTracker.getInstance(app).startTracking()
        AppHost.moveTo(45.5, -73.5)

        assertEquals(WorkInfo.State.SUCCEEDED, runHeartbeat().state)
        assertTrue(awaitRequest("/api/mdm/heartbeat").contains("\"battery_pct\":80"))
        assertEquals(8, PolicyEnforcer(app).getCurrentPolicy().maxRecordingHours)
        assertTrue(File(data, "policies/$serial.json.applied").exists())
        val fleet = awaitRequest("/api/camera/heartbeat")
        for (part in listOf("\"camera_id\":\"$cameraId\"", "\"gps_lat\":45.5", "\"recording_state\":\"standby\"", "\"battery_pct\":80"))
            assertTrue(part, fleet.contains(part))
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        assertTrue(awaitRequest("/api/deploy/ota/ack").contains("job-1"))
        assertTrue(File(data, "ota/$serial.json.done").exists())
    }

    @Test fun `heartbeat fails on a 4xx or without a camera id, retries when unreachable, and can be cancelled`() {
        assertEquals(WorkInfo.State.FAILED, runHeartbeat().state)   // not enrolled
        enroll()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, null)
        assertEquals(WorkInfo.State.FAILED, runHeartbeat().state)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, AppHost.ANDROID_ID)
        ksm.saveMdmUrl(app, server.url() + "/nowhere")
        assertEquals(WorkInfo.State.FAILED, runHeartbeat().state)
        ksm.saveMdmUrl(app, "http://127.0.0.1:1")
        assertEquals(WorkInfo.State.ENQUEUED, runHeartbeat().state)

        HeartbeatScheduler.schedule(app)
        HeartbeatScheduler.cancel(app).result.get()
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosForUniqueWork(HeartbeatScheduler.WORK_NAME).get().single().state)
    }

    private fun pendingFiles(): List<File> = listOf(
        File(app.filesDir, "recordings/rec_1.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096) { it.toByte() }) },
        File(app.filesDir, "snapshots/snap_2.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(512)) },
    )

    private fun uploadNow(): WorkInfo {
        UploadWorker.uploadNow(app)
        val id = wm.getWorkInfosForUniqueWork("sellelio_upload_now").get().last().id
        return awaitWork(id)
    }

    @Test fun `upload sends every pending file signed, deletes it on 2xx, and keeps it for a retry when refused`() {
        AppHost.useNetwork(android.net.NetworkCapabilities.TRANSPORT_WIFI)   // the default policy uploads on Wi-Fi only
        assertEquals(WorkInfo.State.FAILED, uploadNow().state)               // not enrolled
        val cameraId = enroll()
        assertEquals(WorkInfo.State.SUCCEEDED, uploadNow().state)            // nothing pending
        assertEquals(0, server.log().count { "ingest" in it })
        var files = pendingFiles()
        assertEquals(WorkInfo.State.SUCCEEDED, uploadNow().state)
        assertFalse(files.any { it.exists() })
        assertEquals(4096L, File(data, "received/$cameraId/rec_1.mp4").length())
        assertTrue(awaitRequest("snap_2.jpg").contains("image/jpeg"))

        files = pendingFiles()
        File(data, "enrolled.properties").delete()                          // the server no longer knows the key
        assertEquals(WorkInfo.State.ENQUEUED, uploadNow().state)
        assertTrue(files.all { it.exists() })
        assertEquals(2, server.log().count { "ingest -> 401" in it })
    }
}

/*
 * Covers what the app sends out and what it keeps locally. This includes signed SOS and custody
 * requests, the API client's URL fallbacks and service calls, policy parsing and upload
 * constraints, keystore-backed secrets and the event log. Requests are checked through the test
 * server's log and the files it writes under its data folder, so most checks wait on awaitRequest
 * or read those files. dropKey is called partway through a test to show that, once the HMAC key is
 * gone but the camera id remains, a signed path either sends nothing or is refused.
 */
package com.sellelio.camera

import androidx.work.NetworkType
import com.sellelio.camera.api.ApiClient
import com.sellelio.camera.api.HeartbeatRequest
import com.sellelio.camera.custodia.CustodiaLogger
import com.sellelio.camera.mdm.PolicyEnforcer
import com.sellelio.camera.security.KeyStoreManager
import com.sellelio.camera.security.getMdmUrl
import com.sellelio.camera.security.isEnrolled
import com.sellelio.camera.security.saveCameraId
import com.sellelio.camera.security.saveHmacKey
import com.sellelio.camera.security.saveMdmUrl
import com.sellelio.camera.security.saveServerUrl
import com.sellelio.camera.service.EventLogger
import com.sellelio.camera.sos.SosManager
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientAndStorageTest : AppTest() {

    /** Leaves the device enrolled in name only: the camera id stays, the HMAC key is gone. */
    private fun dropKey() = app.getSharedPreferences("sellelio_secure_prefs", 0).edit().clear().commit()
        .also { ksm.saveCameraId(app, "CAM-0001"); ksm.saveServerUrl(app, server.url()) }

    @Test fun `SOS and custody records go out signed, and nothing is sent without a key`() {
        enroll()
        SosManager(app).triggerSos(45.5, -73.5)
        // The SOS request is logged with camera id CAM-0001, and the server log shows the
        // coordinates as lat=45.5.
        assertTrue(awaitRequest("/api/camera/sos").contains("-> 200 CAM-0001"))
        assertTrue(server.log().single { "sos" in it }.contains("lat=45.5"))
        CustodiaLogger.log(app, CustodiaLogger.Event.UPLOAD_QUEUED, mapOf("files" to 2, "note" to null))
        // A null value in the metadata map is sent as JSON null, not dropped.
        assertTrue(awaitRequest("UPLOAD_QUEUED").contains("\"metadata\":{\"files\":2,\"note\":null}"))

        dropKey()
        val before = server.log().size
        SosManager(app).trigger()
        CustodiaLogger.log(app, CustodiaLogger.Event.SOS_TRIGGERED)
        // Nothing can be awaited for calls that should not be sent, so a fixed sleep gives any
        // stray request time to arrive before the log size is compared.
        Thread.sleep(300)
        assertEquals(before, server.log().size)
    }

    @Test fun `API client keeps usable stored URLs only, signs each call, and every service call is answered`() = runBlocking {
        // A blank URL, a vendor-local host and a placeholder are each rejected, and getMdmUrl
        // falls back to the default MDM host.
        for (unusable in listOf(" ", "https://local.camera-vendor.example", "PLACEHOLDER_MDM")) {
            ksm.saveMdmUrl(app, unusable)
            assertEquals("https://mdm.camera-vendor.example", ApiClient.getMdmUrl(app))
        }
        assertEquals("https://api.camera-vendor.example", ApiClient.getServerUrl(app))

        val cameraId = enroll()
        val mdm = ApiClient.getMdmService(app)
        // The test server answers polls from commands/<device id>; one line "reboot" yields one
        // command.
        File(server.data().toFile(), "commands").mkdirs()
        File(server.data().toFile(), "commands/dev-1").writeText("reboot\n")
        assertEquals("reboot", mdm.pollCommand("dev-1").body()!!.command)
        // The second poll returns a null command because the first poll used it up.
        assertNull(mdm.pollCommand("dev-1").body()!!.command)
        assertTrue(mdm.heartbeat("dev-1", HeartbeatRequest(null, 80, 1024)).isSuccessful)
        // A 404 comes back as a Retrofit Response, not as an exception, so its code can be read.
        assertEquals(404, mdm.getPolicy("dev-1").code())

        val ingest = ApiClient.getIngestService(app)
        assertTrue(ingest.health().isSuccessful)
        fun text(s: String) = s.toRequestBody("text/plain".toMediaType())
        // The upload is wrapped in a suspend lambda so the same request can be sent again after
        // the key is dropped.
        val upload = suspend {
            ingest.uploadSegment(text("ignored"), text("0"), text("seg-1"),
                MultipartBody.Part.createFormData("file", "seg-1.mp4", ByteArray(64).toRequestBody("video/mp4".toMediaType()))).code()
        }
        assertEquals(200, upload())                    // signed by HmacInterceptor's headers alone
        // The server stores the segment under received/<camera id> with its form file name, so the
        // 64 bytes sent are the 64 bytes on disk.
        assertEquals(64L, File(server.data().toFile(), "received/$cameraId/seg-1.mp4").length())
        dropKey()
        assertEquals(401, upload())                    // no key: no signature headers
    }

    @Test fun `policy keeps its defaults until applied, survives malformed JSON and sets upload constraints`() {
        val policy = PolicyEnforcer(app)
        // A fresh enforcer with nothing applied equals the default Policy, whose upload constraint
        // requires an unmetered network.
        assertEquals(PolicyEnforcer.Policy(), policy.getCurrentPolicy())
        assertEquals(NetworkType.UNMETERED, policy.getUploadConstraints().requiredNetworkType)

        val json = """{"settings_locked": false, "upload_wifi_only": false, "max_recording_hours": 4, "auto_record_on_draw": false}"""
        policy.applyPolicy(json)
        // Malformed JSON throws JSONException and must leave the policy applied just before it in
        // place.
        try { policy.applyPolicy("{not json"); fail() } catch (_: JSONException) {}
        // A new enforcer reads back the stored policy, so applyPolicy persisted it, including the
        // raw JSON text exactly as given.
        val current = PolicyEnforcer(app).getCurrentPolicy()
        assertEquals(4, current.maxRecordingHours)
        assertEquals(json, current.rawJson)
        assertFalse(policy.isSettingsLocked())
        assertFalse(policy.isAutoRecordOnDrawEnabled())
        // upload_wifi_only false relaxes the required network from UNMETERED to CONNECTED.
        assertEquals(NetworkType.CONNECTED, policy.getUploadConstraints().requiredNetworkType)
    }

    @Test fun `secure storage round-trips through the keystore, rejects tampering, and enrollment follows the camera id`() {
        val keys = KeyStoreManager(app)
        assertNull(keys.retrieveKey("token"))
        // A non-ASCII value checks that the text survives the encrypt and decrypt byte round trip.
        keys.storeKey("token", "s3cret-ü")
        assertEquals("s3cret-ü", KeyStoreManager(app).retrieveKey("token"))
        val prefs = app.getSharedPreferences("ks_store", 0)
        // Decodes the stored ciphertext with Base64 flag 0 (DEFAULT), changes its first byte and
        // re-encodes with flag 2 (NO_WRAP); reading it back must fail the AEAD tag check and not
        // return altered text.
        val data = android.util.Base64.decode(prefs.getString("token_data", null), 0).also { it[0] = (it[0] + 1).toByte() }
        prefs.edit().putString("token_data", android.util.Base64.encodeToString(data, 2)).commit()
        try { keys.retrieveKey("token"); fail() } catch (_: javax.crypto.AEADBadTagException) {}

        assertFalse(keys.isEnrolled(app))
        keys.saveHmacKey(app, "k")
        keys.saveMdmUrl(app, "https://mdm.example")
        // An HMAC key and an MDM URL alone do not count as enrolled; only saving the camera id
        // turns isEnrolled true.
        assertFalse(keys.isEnrolled(app))
        keys.saveCameraId(app, "CAM-9")
        assertTrue(keys.isEnrolled(app))
        assertEquals("https://mdm.example", keys.getMdmUrl(app))
        // No value in the secure prefs contains the camera id as plain text.
        assertFalse(app.getSharedPreferences("sellelio_secure_prefs", 0).all.values.any { "CAM-9" in it.toString() })
    }

    @Test fun `event log keeps rows with and without coordinates`() {
        EventLogger(app).apply {
            // log returns the positive row id of the insert.
            assertTrue(log(EventLogger.EventType.APP_START, "CAM-1") > 0)
            log(EventLogger.EventType.SOS_TRIGGERED, "CAM-1", 45.5, -73.5)
            close()
        }
        // events() renders each row as type, latitude and longitude, so a row logged without
        // coordinates shows null null.
        assertEquals(listOf("APP_START null null", "SOS_TRIGGERED 45.5 -73.5"), events())
    }
}

package com.sellelio.camera.mdm

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.sellelio.camera.R
import com.sellelio.camera.api.ApiClient
import com.sellelio.camera.api.EnrollRequest
import com.sellelio.camera.databinding.ActivityEnrollmentBinding
import com.sellelio.camera.security.KeyStoreManager
import com.sellelio.camera.security.saveCameraId
import com.sellelio.camera.security.saveHmacKey
import com.sellelio.camera.security.saveMdmUrl
import com.sellelio.camera.security.saveServerUrl
import com.sellelio.camera.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Enrolls the device with the MDM server and stores what it hands out: camera id, HMAC key and
 * the fleet server's URL. A provisioning tool points the device at its MDM server with the
 * optional extra [EXTRA_MDM_URL].
 */
class EnrollmentActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "SelleLio.Enroll"
        const val EXTRA_MDM_URL = "mdm_url"
    }

    private lateinit var binding: ActivityEnrollmentBinding
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEnrollmentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val ksm = KeyStoreManager(this)
        intent.getStringExtra(EXTRA_MDM_URL)?.let { ksm.saveMdmUrl(this, it) }
        binding.tvEnrollStatus.setText(R.string.enrollment_in_progress)

        scope.launch {
            val enrolled = withContext(Dispatchers.IO) { enroll(ksm) }
            if (enrolled) {
                binding.tvEnrollStatus.setText(R.string.enrollment_success)
                startActivity(Intent(this@EnrollmentActivity, MainActivity::class.java))
                finish()
            } else {
                binding.tvEnrollStatus.setText(R.string.enrollment_failed)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    /** Stores nothing unless the server accepted the request and answered with a body. */
    private suspend fun enroll(ksm: KeyStoreManager): Boolean = try {
        val request = EnrollRequest(
            deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID),
            deviceFingerprint = Build.FINGERPRINT
        )
        val resp = ApiClient.getMdmService(this).enroll(request)
        val body = resp.body()
        if (resp.isSuccessful && body != null) {
            ksm.saveCameraId(this, body.cameraId)
            ksm.saveHmacKey(this, body.hmacKey)
            body.serverUrl?.let { ksm.saveServerUrl(this, it) }
            true
        } else {
            Log.w(TAG, "Enrollment refused: ${resp.code()}")
            false
        }
    } catch (e: Exception) {
        Log.e(TAG, "Enrollment failed: ${e.message}")
        false
    }
}

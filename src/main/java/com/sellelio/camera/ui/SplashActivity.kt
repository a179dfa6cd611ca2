package com.sellelio.camera.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.sellelio.camera.BuildConfig
import com.sellelio.camera.databinding.ActivitySplashBinding

/**
 * Launcher: shows the logo and the version for a moment, then the main screen, which itself
 * sends an unenrolled device to enrollment.
 */
class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private val openMain = Runnable {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvVersion.text = "v${BuildConfig.VERSION_NAME}"
        handler.postDelayed(openMain, SPLASH_MS)
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(openMain)
    }

    companion object {
        private const val SPLASH_MS = 1_500L
    }
}

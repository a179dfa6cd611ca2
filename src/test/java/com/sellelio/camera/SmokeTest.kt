package com.sellelio.camera

import org.robolectric.RuntimeEnvironment
import com.sellelio.camera.ui.SplashActivity
import com.sellelio.camera.security.KeyStoreManager
import com.sellelio.camera.security.saveCameraId
import com.sellelio.camera.security.isEnrolled
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import android.widget.TextView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun splash() {
        val a = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val v = a.findViewById<TextView>(R.id.tvVersion).text
        assertEquals("v11.15.1.0", v)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        println(shadowOf(a).nextStartedActivity)
        val ctx = RuntimeEnvironment.getApplication()
        KeyStoreManager(ctx).saveCameraId(ctx, "CAM-1")
        assertTrue(KeyStoreManager(ctx).isEnrolled(ctx))
        KeyStoreManager(ctx).storeKey("a", "hello")
        assertEquals("hello", KeyStoreManager(ctx).retrieveKey("a"))
    }
}

/*
 * The start command's host program (not part of the app, and not a test: surefire runs it only
 * when named, `mvn -q test -Dtest=AppStart`). It starts the server stand-in, then runs the app as
 * its users meet it: the first start as provisioned (enrollment pointed at the stand-in's MDM
 * URL), enrollment, the main screen; then a later start from the launcher. It prints what each
 * screen shows, writes a PNG of each under target/start/ and prints what the stand-in received.
 */
package com.sellelio.stubs

import android.app.Activity
import android.content.Intent
import com.sellelio.camera.api.ApiClient
import com.sellelio.camera.mdm.EnrollmentActivity
import com.sellelio.camera.ui.MainActivity
import com.sellelio.camera.ui.SplashActivity
import io.mockk.every
import io.mockk.mockkObject
import io.mockk.unmockkAll
import java.io.File
import java.nio.file.Paths
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val out = File("target/start").apply { deleteRecursively() }
        ServerStandIn(Paths.get(out.path, "server"), 0).use { server ->
            println("Server stand-in: ${server.url()}")
            AppHost.boot()
            AppHost.grantPermissions()
            // The deploy host is fixed in ApiClient; this run points it at the stand-in.
            mockkObject(ApiClient)
            every { ApiClient.getDeployUrl(any()) } returns server.url()

            // First start as provisioned: the provisioning tool opens enrollment with its MDM URL.
            val enroll = Robolectric.buildActivity(EnrollmentActivity::class.java,
                Intent(AppHost.app, EnrollmentActivity::class.java).putExtra("mdm_url", server.url())).setup()
            show("1-enrollment", enroll.get())
            AppHost.waitFor("enrollment") { enroll.get().isFinishing }
            show("2-enrolled", enroll.get())
            val main = openNext(enroll.get())
            AppHost.moveTo(45.50170, -73.56730)
            AppHost.idle(Duration.ofSeconds(6))
            show("3-main", main)
            AppHost.waitFor("the first heartbeat") { server.log().any { "ota/poll" in it } }

            // A later start from the launcher.
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            show("4-splash", splash)
            AppHost.idle(Duration.ofSeconds(2))
            show("5-main", openNext(splash))

            AppHost.idle(Duration.ofSeconds(1))
            Thread.sleep(500)
            println("== The server stand-in received:")
            server.log().forEach { println("  $it") }
        }
        unmockkAll()
    }

    private fun openNext(from: Activity): Activity {
        val next = shadowOf(from).nextStartedActivity
        val activity = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        AppHost.runStartedServices()
        return activity
    }

    private fun show(name: String, activity: Activity) {
        val png = File("target/start/$name.png")
        AppHost.screenshot(activity, png)
        println("== ${activity.javaClass.simpleName} ($png):")
        AppHost.describe(activity).forEach { println("  | $it") }
    }
}

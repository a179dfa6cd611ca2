package com.sellelio.camera

import android.content.Intent
import android.view.View
import com.sellelio.camera.mdm.EnrollmentActivity
import com.sellelio.camera.security.KeyStoreManager
import com.sellelio.camera.security.getCameraId
import com.sellelio.camera.ui.MainActivity
import com.sellelio.stubs.AppHost
import com.sellelio.stubs.ServerStandIn
import java.nio.file.Files
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric

/** What the tests share: a booted host, the server stand-in, an enrolled device, the event log. */
abstract class AppTest {
    lateinit var server: ServerStandIn
    val app get() = AppHost.app
    val ksm get() = KeyStoreManager(app)

    @Before fun startHost() {
        AppHost.boot()
        server = ServerStandIn(Files.createTempDirectory("server"), 0)
    }

    @After fun stopServer() = server.close()

    /** The provisioned first start: enrollment against the stand-in. Returns the camera id. */
    fun enroll(): String {
        val enrollment = Robolectric.buildActivity(EnrollmentActivity::class.java,
            Intent(app, EnrollmentActivity::class.java).putExtra("mdm_url", server.url())).setup()
        AppHost.waitFor("enrollment") { enrollment.get().isFinishing }
        return ksm.getCameraId(app)!!
    }

    fun mainActivity(): MainActivity {
        AppHost.grantPermissions()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun MainActivity.text(id: Int): String = findViewById<android.widget.TextView>(id).text.toString()
    fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    /** A private field of this object or of a superclass, read by name. */
    fun Any.field(name: String): Any? = generateSequence<Class<*>>(javaClass) { it.superclass }
        .first { c -> c.declaredFields.any { it.name == name } }
        .getDeclaredField(name).apply { isAccessible = true }.get(this)

    fun awaitRequest(part: String): String {
        AppHost.waitFor("a request with '$part'") { server.log().any { part in it } }
        return server.log().first { part in it }
    }

    /** Rows of the app's event log: "TYPE lat lon". */
    fun events(): List<String> = app.openOrCreateDatabase("sellelio_events.db", 0, null).use { db ->
        db.rawQuery("SELECT event_type, lat, lon FROM events ORDER BY id", null).use { c ->
            generateSequence { if (c.moveToNext()) "${c.getString(0)} ${c.getString(1)} ${c.getString(2)}" else null }.toList()
        }
    }
}

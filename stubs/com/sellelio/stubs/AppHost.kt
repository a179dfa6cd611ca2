/*
 * STAND-IN for the device that hosts the app, under Robolectric. It is not part of the app: it does
 * only what a device does around the app's code — the startup provider at process start (which
 * initialises WorkManager), the device's ANDROID_ID, one back camera with an encoder, a location
 * fix, running the services that the app starts — and it describes and photographs screens.
 */
package com.sellelio.stubs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.location.LocationManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.sellelio.camera.service.CameraService
import com.sellelio.camera.service.CameraStateHolder
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StreamConfigurationMapBuilder

object AppHost {

    /**
     * Every boot gives this same id, while on a device ANDROID_ID differs per device, app signing
     * key and user.
     */
    const val ANDROID_ID = "a1b2c3d4e5f60718"

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Process start on a device: the startup provider runs, the device has its id and camera. */
    fun boot() {
        freshProcess()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.sellelio.camera.androidx-startup")
        // The battery always reads 80 of 100 and external storage always has half its blocks free,
        // whatever the host holds.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000)
        useNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        addBackCamera()
    }

    /** Robolectric keeps static state between tests; a device process starts without it. */
    private fun freshProcess() {
        // Only the fields named instance or bridge in these classes, the three WorkManager and
        // startup fields and the four CameraStateHolder values are reset. Any other static state
        // lives on across boots, unlike in a new process.
        for (name in listOf("service.RecordingManager", "service.ImageCaptureManager", "service.PreEventBuffer",
                "service.LiveStreamManager", "sensor.GPSTracker", "service.CameraService")) {
            val field = Class.forName("com.sellelio.camera.$name").declaredFields.firstOrNull {
                it.name == "instance" || it.name == "bridge"
            } ?: continue
            field.isAccessible = true
            field.set(null, null)
        }
        for ((type, name) in listOf(WorkManagerImpl::class.java to "sDefaultInstance",
                WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance")) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        CameraStateHolder.isRecording = false
        CameraStateHolder.frameRate = null
        CameraStateHolder.resolutionW = null
        CameraStateHolder.resolutionH = null
    }

    fun grantPermissions() = shadowOf(app).grantPermissions(
        android.Manifest.permission.CAMERA,
        android.Manifest.permission.RECORD_AUDIO,
        android.Manifest.permission.ACCESS_FINE_LOCATION,
    )

    private fun addBackCamera() {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).apply {
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                for (size in listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(320, 240))) {
                    addOutputSize(ImageFormat.PRIVATE, size)
                    addOutputSize(ImageFormat.YUV_420_888, size)
                    addOutputSize(0x21, size) // JPEG as the HAL format (BLOB)
                }
            }.build())
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", chars)

        // One encoder entry with both the video and the audio capabilities CameraX looks for.
        val avc = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC)
            setString("size-range", "32x32-1920x1088")
            setString("block-size", "16x16")
            setString("block-count-range", "1-8160")
            setString("blocks-per-second-range", "1-489600")
            setString("bitrate-range", "1-40000000")
            setString("frame-rate-range", "0-60")
            setString("feature-bitrate-modes", "VBR,CBR")
        }
        val aac = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC)
            setString("bitrate-range", "8000-320000")
            setString("sample-rate-ranges", "8000,16000,22050,44100,48000")
            setString("max-channel-count", "2")
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName("host.encoder")
            .setIsEncoder(true)
            .setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(avc)
                    .setIsEncoder(true)
                    .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                        profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                        level = MediaCodecInfo.CodecProfileLevel.AVCLevel52
                    }))
                    .setColorFormats(intArrayOf(
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                    .build(),
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(aac)
                    .setIsEncoder(true)
                    .build())
            .build())
    }

    /** A GPS fix, as the device's location hardware would report it. */
    fun moveTo(lat: Double, lon: Double) {
        val lm = app.getSystemService(LocationManager::class.java)
        // Only position, a fixed 5 m accuracy and wall-clock time are set, so the elapsed-realtime
        // stamp that a device fix carries stays zero.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = 5f
            time = System.currentTimeMillis()
        })
        idle(Duration.ZERO)
    }

    /** Runs the services the app started, as the system would; returns them. */
    fun runStartedServices(): List<CameraService> {
        val started = mutableListOf<CameraService>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Each started intent becomes a new CameraService with start id 1, whatever component
            // the intent names. A device sends later starts to the running service, with rising
            // start ids.
            started += Robolectric.buildService(CameraService::class.java, intent).create().startCommand(0, 1).get()
        }
        idle(Duration.ZERO)
        return started
    }

    fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** The device's active network: cellular (metered) or Wi-Fi (unmetered), with validated internet. */
    fun useNetwork(transport: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Only the stored capabilities change and no callback hears of it until announceNetwork
        // runs, whereas a device notifies matching callbacks itself.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addTransportType(transport)
            for (c in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                    NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                    NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
                    NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)) shadowOf(this).addCapability(c)
            if (transport == NetworkCapabilities.TRANSPORT_WIFI) shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        })
    }

    /** The connectivity service tells each registered callback about the network that is up. */
    fun announceNetwork() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork ?: return
        val caps = cm.getNetworkCapabilities(network) ?: return
        // On each call every registered callback hears of the network, whatever it asked for, and
        // waitFor repeats this on every loop. A device tells only the matching callbacks, once per
        // change.
        for (callback in shadowOf(cm).networkCallbacks.toList()) {
            callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, caps)
        }
    }

    /** Waits, bounded, for work on other threads (network, WorkManager) while the main looper runs. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            announceNetwork()
            idle(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** The texts of the visible text views, in layout order. */
    fun describe(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** Draws the activity's window into a PNG (run with @GraphicsMode(NATIVE) for real pixels). */
    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

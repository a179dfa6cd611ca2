/*
 * Runs the full-screen viewfinder of an enrolled camera device. It checks enrollment through
 * KeyStoreManager, asks for camera, audio and fine-location permissions, and then builds a
 * CameraSessionManager and registers a bridge that CameraService calls to start and stop
 * recordings and take snapshots. Record and SOS come from on-screen buttons or the volume keys;
 * recording is toggled by sending an action to CameraService, while isRecording mirrors that state
 * for the UI. A main-thread Handler drives a one-second recording timer and a ten-second refresh
 * of the storage, network and GPS labels. Disk, logging, SOS and policy work runs in a coroutine
 * scope, and onDestroy tears all of this down.
 */
package com.sellelio.camera.ui

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.sellelio.camera.R
import com.sellelio.camera.camera.CameraSessionManager
import com.sellelio.camera.mdm.EnrollmentActivity
import com.sellelio.camera.mdm.HeartbeatScheduler
import com.sellelio.camera.mdm.PolicyEnforcer
import com.sellelio.camera.security.KeyStoreManager
import com.sellelio.camera.security.getCameraId
import com.sellelio.camera.security.getHmacKey
import com.sellelio.camera.security.isEnrolled
import com.sellelio.camera.sensor.GPSTracker
import com.sellelio.camera.service.CameraService
import com.sellelio.camera.service.CameraStateHolder
import com.sellelio.camera.service.EventLogger
import com.sellelio.camera.service.ImageCaptureManager
import com.sellelio.camera.service.LiveStreamManager
import com.sellelio.camera.service.PreEventBuffer
import com.sellelio.camera.service.RecordingManager
import com.sellelio.camera.sos.SosManager
import com.sellelio.camera.sync.UploadWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * MainActivity
 *
 * Viewfinder-only main screen.
 * Hardware: Volume Up = Record, Volume Down = SOS.
 * On-screen button hints fade after 5s.
 * Check Status opens a dialog. Gallery accessible via button.
 * GPS tracked continuously.
 * Live status bar updates every 10s: storage, signal, GPS.
 */
class MainActivity : AppCompatActivity() {

    // ── Views ────────────────────────────────────────────────────────────────
    private lateinit var cameraPreview: PreviewView
    private lateinit var tvCamId: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvTimer: TextView
    private lateinit var tvBattery: TextView
    private lateinit var tvSignal: TextView
    private lateinit var tvGps: TextView
    private lateinit var tvPolicy: TextView
    private lateinit var tvStorage: TextView
    private lateinit var tvUpload: TextView
    private lateinit var tvHeartbeat: TextView
    private lateinit var tvButtonHint: TextView
    private lateinit var recDot: View
    private lateinit var btnRecord: MaterialButton
    private lateinit var btnSos: MaterialButton
    private lateinit var btnLog: MaterialButton
    private lateinit var btnSnap: MaterialButton
    private lateinit var btnGallery: MaterialButton
    private lateinit var btnSettings: ImageButton
    private lateinit var btnSwitchCamera: ImageButton

    // ── Camera & managers ────────────────────────────────────────────────────
    internal  var cameraId: String = "CAM-???"
    /**
     * UI-side copy of the recording state, flipped by toggleRecording. CameraService gets the same
     * RECORD action for both start and stop, so this flag and the service must stay in step.
     */
    private var isRecording: Boolean = false
    /**
     * Set to true once, when the heartbeat is scheduled in onCreate.
     */
    private var lastHbOk: Boolean = false

    /**
     * Singleton managers are fetched in startCameraPreview, so each lateinit here stays unset
     * until the camera starts; showLogDialog and onDestroy check isInitialized before using them.
     */
    internal lateinit var imageCaptureManager: ImageCaptureManager
    private   lateinit var recordingManager:   RecordingManager
    private   lateinit var preEventBuffer:     PreEventBuffer
    private   lateinit var cameraSession:      CameraSessionManager
    internal lateinit var gpsTracker:         GPSTracker
    internal lateinit var eventLogger:        EventLogger

    /**
     * Main dispatcher so launched blocks can touch views; SupervisorJob keeps one failed child
     * from cancelling the others. Cancelled in onDestroy, which also cancels any pending IO
     * logging.
     */
    private val scope       = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Seconds since the current recording started; reset to 0 in toggleRecording before the timer
     * is posted.
     */
    private var timerSeconds = 0

    // ── Timer ────────────────────────────────────────────────────────────────
    private val timerRunnable = object : Runnable {
        override fun run() {
            // post() in toggleRecording runs this at once, so the count goes 0 → 1 before the
            // first draw and then rises once per second. For example, 125 s gives m = 2 and s = 5,
            // which shows as "02:05".
            timerSeconds++
            val m = timerSeconds / 60
            val s = timerSeconds % 60
            tvTimer.text = "%02d:%02d".format(m, s)
            // Re-posts itself, so the loop keeps going until removeCallbacks is called when
            // recording stops or in onDestroy.
            mainHandler.postDelayed(this, 1_000)
        }
    }

    // ── Storage, signal and GPS refresh every 10s ────────────────────────────
    private val telemetryRunnable = object : Runnable {
        override fun run() {
            // First run is posted at the end of onCreate, so the labels fill in right away and
            // then refresh every TELEMETRY_INTERVAL_MS.
            updateStorageDisplay()
            updateSignalDisplay()
            updateGpsDisplay()
            mainHandler.postDelayed(this, TELEMETRY_INTERVAL_MS)
        }
    }

    // ── Battery receiver ─────────────────────────────────────────────────────
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // A null intent carries no battery data, so the label keeps its last value.
            intent ?: return
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            // Multiplies before dividing so integer math keeps precision. For example, level 3
            // with scale 4 gives 300 / 4 = 75%, whereas 3 / 4 * 100 would give 0. A missing level
            // falls back to -1.
            tvBattery.text = "BAT ${level * 100 / scale}%"
        }
    }

    // ── Permissions ──────────────────────────────────────────────────────────
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        if (results.values.all { it }) {
            startCameraPreview()
            startCameraService()
            gpsTracker.startTracking()
        } else {
            tvStatus.text = "Permissions denied"
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Lifecycle
    // ─────────────────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Immersive sticky full screen: the status and navigation bars stay hidden and only
        // reappear briefly after a swipe.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )

        setContentView(R.layout.activity_main)
        // Views are bound before the enrollment check so later code and onDestroy never touch
        // unbound lateinit views.
        bindViews()

        val ksm = KeyStoreManager(this)
        // An unenrolled device is sent to EnrollmentActivity and this screen closes. Everything
        // below is skipped, which is why onDestroy guards the lateinit managers and wraps
        // unregisterReceiver.
        if (!ksm.isEnrolled(this)) {
            startActivity(Intent(this, EnrollmentActivity::class.java))
            finish()
            return
        }

        cameraId = ksm.getCameraId(this) ?: "CAM-???"
        tvCamId.text = cameraId
        tvStatus.text = "STANDBY"

        // GPSTracker and EventLogger are created before setupButtons so button handlers that log
        // or read location find them set.
        gpsTracker = GPSTracker.getInstance(this)
        eventLogger = EventLogger(this)
        setupButtons()
        registerBatteryReceiver()
        autoHideButtonHint()
        applyPolicyBanner()
        HeartbeatScheduler.schedule(this)
        // The label and flag are set as soon as the heartbeat is scheduled; nothing here waits for
        // a heartbeat result.
        tvHeartbeat.text = "HB OK"
        lastHbOk = true

        scope.launch(Dispatchers.IO) {
            eventLogger.log(EventLogger.EventType.APP_START, cameraId)
        }

        // With permissions already held, the camera, service and GPS start here; otherwise
        // permissionLauncher's callback starts them after the grant.
        if (hasRequiredPermissions()) {
            startCameraPreview()
            startCameraService()
            gpsTracker.startTracking()
        } else {
            requestPermissions()
        }

        mainHandler.post(telemetryRunnable)
    }

    override fun onResume() {
        super.onResume()
        // Enrollment is checked again on every resume, for example after returning from
        // EnrollmentActivity through the Re-Enroll button.
        val ksm = KeyStoreManager(this)
        if (!ksm.isEnrolled(this)) {
            startActivity(Intent(this, EnrollmentActivity::class.java))
            finish()
            return
        }
        cameraId = ksm.getCameraId(this) ?: "CAM-???"
        tvCamId.text = cameraId
        // A running recording keeps its status; otherwise STANDBY needs an HMAC key, and an
        // enrolled device without one shows IDLE.
        tvStatus.text = if (isRecording) "● RECORDING" else if (ksm.getHmacKey(this) != null) "STANDBY" else "IDLE"
        // The preview starts here only when it has not started yet, for example after permissions
        // were granted outside the app; a running session and its service bridge are kept.
        if (hasRequiredPermissions() && !::cameraSession.isInitialized) startCameraPreview()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops both self-reposting runnables, so neither one fires against a destroyed activity.
        mainHandler.removeCallbacks(timerRunnable)
        mainHandler.removeCallbacks(telemetryRunnable)
        // The receiver is not registered when onCreate left early for enrollment, so the
        // unregister exception is swallowed.
        try { unregisterReceiver(batteryReceiver) } catch (_: Exception) {}
        if (::gpsTracker.isInitialized) gpsTracker.stopTracking()
        if (::eventLogger.isInitialized) eventLogger.close()
        scope.cancel()
    }

    /** Hardware volume keys drive record & SOS. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = when (keyCode) {
        // Returning true consumes the key, so the system volume does not change when the keys are
        // used for record and SOS.
        KeyEvent.KEYCODE_VOLUME_UP   -> { toggleRecording(); true }
        KeyEvent.KEYCODE_VOLUME_DOWN -> { triggerSos();      true }
        else -> super.onKeyDown(keyCode, event)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Camera preview & wiring
    // ─────────────────────────────────────────────────────────────────────────

    private fun startCameraPreview() {
        // The managers are process-wide singletons, but a new CameraSessionManager is built on
        // every call; onResume only calls this while cameraSession is unset.
        recordingManager  = RecordingManager.getInstance(this)
        imageCaptureManager = ImageCaptureManager.getInstance(this)
        preEventBuffer    = PreEventBuffer.getInstance(this)

        // Camera errors are shown in the status label with an "ERR:" prefix.
        cameraSession = CameraSessionManager(
            context         = this,
            lifecycleOwner  = this,
            previewView     = cameraPreview,
            onError         = { msg -> tvStatus.text = "ERR: $msg" }
        )

        // New VideoCapture ready: hand it to the pre-event buffer.
        cameraSession.onVideoCaptureReady = { capture ->
            preEventBuffer.onVideoCaptureReady(capture)
        }

        // VideoCapture about to be released: let the pre-event buffer know.
        cameraSession.onVideoCaptureReleased = {
            preEventBuffer.onVideoCaptureReleased()
        }

        // Bridge: CameraService calls these for actual capture work
        CameraService.setSessionBridge(object : CameraService.SessionBridge {

            // Called by CameraService when it handles a record start. Each recording gets a fresh
            // Recorder and VideoCapture at HD quality.
            override fun onStartRecording() {
                val recorder = Recorder.Builder()
                    .setQualitySelector(QualitySelector.from(Quality.HD))
                    .build()
                val videoCapture = VideoCapture.withOutput(recorder)

                // Publish stream parameters and feed frames to the live stream
                CameraStateHolder.frameRate   = 30.0
                CameraStateHolder.resolutionW = 1280
                CameraStateHolder.resolutionH = 720
                // The frame callback is assigned before image analysis is attached, so the stream
                // receives frames from the first analyzed image on.
                cameraSession.onVideoFrame = { image ->
                    LiveStreamManager.getInstance(applicationContext).pushFrame(image)
                }
                cameraSession.attachImageAnalysis()
                cameraSession.attachVideoCapture(videoCapture)

                // Reads the camera ID fresh from the key store for the stream and falls back to
                // the activity's cached cameraId when none is stored.
                val liveCamId = KeyStoreManager(this@MainActivity).getCameraId(this@MainActivity) ?: cameraId
                LiveStreamManager.getInstance(applicationContext).start(liveCamId)

                // Seal the pre-event buffer
                val preSegs = preEventBuffer.sealBuffer()
                // Location is read once, so the recording and its log entry carry the same
                // coordinates; both may be null before the first GPS fix.
                val lat = gpsTracker.lastLat
                val lon = gpsTracker.lastLon

                // Start the actual hardware encode
                recordingManager.startRecording(
                    videoCapture = videoCapture,
                    preEventSegments = preSegs,
                    gpsLat           = lat,
                    gpsLon           = lon
                )

                // The log write goes to the IO dispatcher so the encoder start on the main thread
                // is not delayed.
                scope.launch(Dispatchers.IO) {
                    eventLogger.log(EventLogger.EventType.RECORDING_START, cameraId,
                                    lat, lon)
                }
            }

            override fun onStopRecording() {
                // The encode is stopped first; the use cases are then detached and the stream
                // parameters cleared, which mirrors the order of onStartRecording in reverse.
                recordingManager.stopRecording()

                // Clear stream parameters and stop the live stream
                CameraStateHolder.frameRate   = null
                CameraStateHolder.resolutionW = null
                CameraStateHolder.resolutionH = null
                cameraSession.detachVideoCapture()
                cameraSession.detachImageAnalysis()
                // The callback is cleared after analysis is detached, and the live stream is
                // stopped last.
                cameraSession.onVideoFrame = null
                LiveStreamManager.getInstance(applicationContext).stop()

                scope.launch(Dispatchers.IO) {
                    // Unlike the start log, this one reads the location when the IO block runs,
                    // not when the stop was requested.
                    eventLogger.log(EventLogger.EventType.RECORDING_STOP, cameraId,
                                    gpsTracker.lastLat, gpsTracker.lastLon)
                }
            }

            override fun onTakeSnapshot() {
                // ImageCaptureManager names the output file; the save and failure results go back
                // to it through the callbacks below.
                val file = imageCaptureManager.nextSnapFile()
                cameraSession.takeSnapshot(
                    outputFile = file,
                    onSaved    = { saved ->
                        imageCaptureManager.onSnapSaved(saved)
                    },
                    onFail     = { reason ->
                        imageCaptureManager.onSnapFailed(reason)
                    }
                )
            }
        })

        // The session starts only after its callbacks and the service bridge are assigned.
        cameraSession.start()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Record toggle
    // ─────────────────────────────────────────────────────────────────────────

    private fun toggleRecording() {
        // Without permissions the request dialog is shown and neither the flag nor the service
        // changes.
        if (!hasRequiredPermissions()) { requestPermissions(); return }
        isRecording = !isRecording
        // The same action is sent for start and stop; the service decides which, so the flag must
        // be flipped exactly once per send.
        sendCameraAction("com.sellelio.camera.RECORD")

        if (isRecording) {
            tvStatus.text = "● RECORDING"
            btnRecord.text = "STOP"
            btnRecord.setBackgroundColor(getColor(android.R.color.holo_red_dark))
            tvTimer.visibility = View.VISIBLE
            recDot.visibility  = View.VISIBLE
            timerSeconds = 0
            mainHandler.post(timerRunnable)
        } else {
            tvStatus.text = "STANDBY"
            btnRecord.text = "REC"
            // Opaque red in ARGB, 0xFF alpha with CC red, used as the idle button colour.
            btnRecord.setBackgroundColor(0xFFCC0000.toInt())
            tvTimer.visibility = View.GONE
            recDot.visibility  = View.GONE
            mainHandler.removeCallbacks(timerRunnable)
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // SOS
    // ─────────────────────────────────────────────────────────────────────────

    private fun triggerSos() {
        Toast.makeText(this, "⚠ SOS TRIGGERED", Toast.LENGTH_SHORT).show()
        btnSos.text = "SOS ✓"
        // Button feedback reverts to "SOS" after 3 seconds, whatever else happens meanwhile.
        mainHandler.postDelayed({ btnSos.text = "SOS" }, 3_000)
        scope.launch(Dispatchers.IO) {
            // The SOS trigger runs before its log entry within the same IO coroutine, so the entry
            // is written after trigger() returns.
            SosManager(this@MainActivity).trigger()
            eventLogger.log(EventLogger.EventType.SOS_TRIGGERED, cameraId,
                            gpsTracker.lastLat, gpsTracker.lastLon)
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Status dialog
    // ─────────────────────────────────────────────────────────────────────────

    private fun showLogDialog() {
        // Each value has a fallback because this dialog can open before the camera has started,
        // for example after permissions were denied.
        val pendingVids  = if (::recordingManager.isInitialized)
            recordingManager.getPendingRecordings().size else 0
        val pendingSnaps = if (::imageCaptureManager.isInitialized)
            imageCaptureManager.getPendingSnapshots().size else 0
        // Shows -1 when the storage query failed.
        val stoMb        = getStorageMb()
        val lat          = if (::gpsTracker.isInitialized) gpsTracker.lastLat else null
        val lon          = if (::gpsTracker.isInitialized) gpsTracker.lastLon else null
        // Five decimal places; for example 12.3456789 becomes 12.34568.
        val gpsStr       = if (lat != null && lon != null)
            "%.5f, %.5f".format(lat, lon) else "acquiring..."

        val msg = buildString {
            appendLine("RAD Nexus Camera — Device Status")
            appendLine()
            appendLine("Camera ID  : $cameraId")
            appendLine("Enrolled   : ${KeyStoreManager(this@MainActivity).isEnrolled(this@MainActivity)}")
            appendLine("Recording  : $isRecording")
            appendLine("Battery    : ${tvBattery.text}")
            appendLine("Wi-Fi      : ${getConnectionLabel()}")
            appendLine("Storage    : $stoMb MB free")
            appendLine("App version: 11.15.1.0")
            appendLine("Model      : ${Build.MODEL}")
            appendLine("Android    : ${Build.VERSION.RELEASE}")
            appendLine()
            appendLine("GPS        : $gpsStr")
            appendLine()
            appendLine("Pending uploads:")
            appendLine("  Video    : $pendingVids file(s)")
            appendLine("  Snapshot : $pendingSnaps file(s)")
        }.trimEnd()

        AlertDialog.Builder(this)
            .setTitle("Device Status")
            .setMessage(msg)
            .setPositiveButton("Upload Now") { d, _ ->
                UploadWorker.uploadNow(this)
                tvUpload.text = "UP: queued"
                Toast.makeText(this, "Upload queued", Toast.LENGTH_SHORT).show()
                d.dismiss()
            }
            .setNeutralButton("Re-Enroll") { d, _ ->
                d.dismiss()
                // Opens enrollment without finishing this activity; onResume re-checks enrollment
                // when the user comes back.
                startActivity(Intent(this, EnrollmentActivity::class.java))
            }
            .setNegativeButton("OK") { d, _ -> d.dismiss() }
            .create()
            .show()
    }

    // ── Periodic telemetry update ─────────────────────────────────────────────

    private fun updateStorageDisplay() {
        val mb = getStorageMb()
        // A failed storage query shows as "STO -1MB".
        tvStorage.text = "STO ${mb}MB"
    }

    private fun updateSignalDisplay() {
        tvSignal.text = "SIG ${getConnectionLabel()}"
    }

    private fun updateGpsDisplay() {
        val lat = if (::gpsTracker.isInitialized) gpsTracker.lastLat else null
        val lon = if (::gpsTracker.isInitialized) gpsTracker.lastLon else null
        // The ±10m suffix is fixed text and is not computed from a fix.
        tvGps.text = if (lat != null && lon != null)
            "GPS: %.5f, %.5f ±10m".format(lat, lon)
        else
            "GPS: acquiring..."
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private fun getStorageMb(): Long {
        return try {
            val stat = StatFs(Environment.getExternalStorageDirectory().path)
            // Integer division by 2^20 bytes truncates to whole megabytes; for example
            // 3,221,750,000 bytes gives 3072 MB.
            stat.availableBytes / 1_048_576
        } catch (_: Exception) { -1L }
    }

    private fun getConnectionLabel(): String {
        return try {
            val cm = getSystemService(CONNECTIVITY_SERVICE)
                as ConnectivityManager
            // Returns "none" with no active network or no readable capabilities.
            val net  = cm.activeNetwork ?: return "none"
            val caps = cm.getNetworkCapabilities(net) ?: return "none"
            when {
                // Wi-Fi is checked first, so a network reporting both Wi-Fi and cellular shows as
                // "connected".
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)     -> "connected"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
                else -> "none"
            }
        } catch (_: Exception) { "--" }
    }

    // ── Policy banner (one-shot on start) ────────────────────────────────────

    private fun applyPolicyBanner() {
        scope.launch {
            // The policy is read off the main thread; the labels below are set back on Main,
            // because the scope's dispatcher is Main.
            val policy = withContext(Dispatchers.IO) {
                PolicyEnforcer(this@MainActivity).getCurrentPolicy()
            }
            // Set once at startup; a policy change while the screen is open is not shown until the
            // activity is recreated.
            tvPolicy.text = "POL: v${policy.maxRecordingHours}h max"
            tvPolicy.visibility = View.VISIBLE
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // View binding & button wiring
    // ─────────────────────────────────────────────────────────────────────────

    private fun bindViews() {
        cameraPreview = findViewById(R.id.cameraPreview)
        tvCamId       = findViewById(R.id.tvCamId)
        tvStatus      = findViewById(R.id.tvStatus)
        tvTimer       = findViewById(R.id.tvTimer)
        tvBattery     = findViewById(R.id.tvBattery)
        tvSignal      = findViewById(R.id.tvSignal)
        tvGps         = findViewById(R.id.tvGps)
        tvPolicy      = findViewById(R.id.tvPolicy)
        tvStorage     = findViewById(R.id.tvStorage)
        tvUpload      = findViewById(R.id.tvUpload)
        tvHeartbeat   = findViewById(R.id.tvHeartbeat)
        tvButtonHint  = findViewById(R.id.tvButtonHint)
        recDot        = findViewById(R.id.recDot)
        btnRecord     = findViewById(R.id.btnRecord)
        btnSos        = findViewById(R.id.btnSos)
        btnLog        = findViewById(R.id.btnLog)
        btnSnap       = findViewById(R.id.btnSnap)
        btnGallery    = findViewById(R.id.btnGallery)
        btnSettings   = findViewById(R.id.btnSettings)
        // Each ID must exist in activity_main, or the lateinit field gets a view of the wrong type
        // or null at first use.
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera)
    }

    private fun setupButtons() {
        btnRecord.setOnClickListener { toggleRecording() }
        btnSos.setOnClickListener    { triggerSos() }
        btnLog.setOnClickListener    { showLogDialog() }
        // A snapshot goes through CameraService, which calls onTakeSnapshot on the bridge.
        btnSnap.setOnClickListener   { sendCameraAction("com.sellelio.camera.SNAP") }
        btnGallery.setOnClickListener {
            startActivity(Intent(this, GalleryActivity::class.java))
        }
        // Settings gear — show status dialog (settings/operator view)
        btnSettings.setOnClickListener { showLogDialog() }
        // Camera switch — only allowed when not recording (safety guard)
        btnSwitchCamera.setOnClickListener {
            // Switching is blocked while recording and before the camera has started.
            if (!isRecording && ::cameraSession.isInitialized) {
                // A new camera session is not built here; the existing session handles the switch.
                cameraSession.switchCamera()
            }
        }
    }

    private fun autoHideButtonHint() {
        // After BUTTON_HINT_DELAY_MS the hint fades for 800 ms and is then set to GONE so it stops
        // taking layout space.
        mainHandler.postDelayed({
            tvButtonHint.animate().alpha(0f).setDuration(800).withEndAction {
                tvButtonHint.visibility = View.GONE
            }.start()
        }, BUTTON_HINT_DELAY_MS)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Service messaging
    // ─────────────────────────────────────────────────────────────────────────

    private fun startCameraService() {
        // A foreground start, so the service keeps running for capture; later actions use
        // sendCameraAction.
        startForegroundService(Intent(this, CameraService::class.java).apply {
            action = "com.sellelio.camera.START"
        })
    }

    private fun sendCameraAction(action: String) {
        // Each action arrives at the already started CameraService as a new start command.
        startService(Intent(this, CameraService::class.java).apply {
            this.action = action
        })
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Permissions / battery
    // ─────────────────────────────────────────────────────────────────────────

    private fun hasRequiredPermissions() = REQUIRED_PERMISSIONS.all {
        // Every permission in REQUIRED_PERMISSIONS must be granted; one missing permission makes
        // the whole check false.
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Asks for all three permissions together; the outcome arrives in permissionLauncher's
     * callback.
     */
    private fun requestPermissions() = permissionLauncher.launch(REQUIRED_PERMISSIONS)

    private fun registerBatteryReceiver() {
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current level straight after
        // registration rather than waiting for a change.
        registerReceiver(
            batteryReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
    }

    companion object {
        /**
         * The same list drives both the check and the request, so adding a permission here covers
         * both.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        private const val BUTTON_HINT_DELAY_MS = 5_000L
        private const val GPS_INTERVAL_MS      =  5_000L
        private const val TELEMETRY_INTERVAL_MS= 10_000L
    }
}

package com.privarix.app.util

import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log

import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo

import com.privarix.app.R
import com.privarix.app.core.FmdCore

import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Device state: a shared gravity stream, the window-layout fold stream, the
 * hinge angle where present, and lock/screen state. ensureStarted() is
 * idempotent.
 */
object DeviceStateMonitor {
    private const val TAG = "DeviceStateMonitor"
    private const val BATCH_US = 200_000       // 200 ms sensor batching
    const val HINGE_CLOSED_DEG = 30f           // hinge angle thresholds
    const val HINGE_OPEN_DEG = 150f
    private const val GRAVITY_MAX_AGE_MS = 1500L
    // Trust the last window-layout fold reading for up to 10 min.
    private const val WINDOW_MAX_AGE_MS = 10L * 60_000L

    private lateinit var app: Context               // applicationContext, not an Activity
    private lateinit var prefs: SharedPreferences
    private var sensorManager: SensorManager? = null
    @Volatile private var gravitySensorIsGravity = false
    @Volatile private var gravitySensorName: String = ""      // shown in the start log
    @Volatile var hasHingeSensor = false
        private set

    private var displayManager: DisplayManager? = null
    private var handler: Handler? = null
    private var thread: HandlerThread? = null

    @Volatile private var started = false

    // live readings, written from sensor/callback threads, read anywhere
    @Volatile internal var gravity: FloatArray? = null
        private set
    @Volatile internal var gravityAt = 0L            // SystemClock.elapsedRealtime()

    // Batching: one pre-allocated buffer of xyz triplets flushed in a single
    // call (no per-event allocation).
    private val batch by lazy { FmdCore.GravityBatcher(64) }
    private var batchAccel = false
    private var batchN = 0
    private var flushPosted = false
    private val flushGravity = Runnable { flushGravityBatch() }

    private val gravityListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor.type) {
                Sensor.TYPE_GRAVITY, Sensor.TYPE_ACCELEROMETER -> {
                    val isAccel = event.sensor.type == Sensor.TYPE_ACCELEROMETER
                    // Flush at a type boundary (switching streams) or when the
                    // buffer fills.
                    if ((batchN > 0 && isAccel != batchAccel) || batchN >= batch.capacity)
                        flushGravityBatch()
                    event.values.copyInto(batch.xyz, batchN * 3, 0, 3)
                    batchN++; batchAccel = isAccel
                    // At most one flush is queued per burst. Events arrive on the handler thread
                    // and the flush runs there too, so the batch fields need no locking. Without a
                    // handler, each event is flushed inline.
                    if (!flushPosted) {
                        flushPosted = true
                        val h = handler
                        if (h == null) flushGravityBatch() else h.post(flushGravity)
                    }
                }
            }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    // One native call per drained batch.
    private fun flushGravityBatch() {
        // This is cleared before the empty check, so the next event always queues a fresh flush.
        flushPosted = false
        val n = batchN; if (n == 0) return
        batchN = 0
        val prev = gravity
        // Smooth against the previous reading only for accelerometer data when
        // that reading is under 1 s old.
        val smoothFirst = batchAccel && prev != null &&
                SystemClock.elapsedRealtime() - gravityAt < 1000L
        val m = batch.run(n, prev?.get(0) ?: 0f, prev?.get(1) ?: 0f, prev?.get(2) ?: 0f,
            smoothFirst, batchAccel)
        if (m > 0) {
            val x = batch.xyz
            // Only the newest output triplet is kept. For example, m = 3 reads indices 6, 7 and 8.
            // A new array is published rather than filling the old one, so readers never see a
            // half-written reading.
            gravity = floatArrayOf(x[(m - 1) * 3], x[(m - 1) * 3 + 1], x[(m - 1) * 3 + 2])
            gravityAt = SystemClock.elapsedRealtime()
            // Report every posture code the batch produced.
            for (i in 0 until m) InstantTriggers.onPosture(batch.codes[i])
        }
    }

    private val hingeListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Once any hinge event has arrived, foldReading() always answers from the hinge angle.
            hingeAngle = event.values[0]; hingeAt = SystemClock.elapsedRealtime()
            markFoldable()                           // a hinge sensor proves it
            InstantTriggers.onFold(foldReading().state.code)
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    @Volatile private var hingeAngle: Float? = null
    @Volatile private var hingeAt = 0L

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
        override fun onDisplayChanged(displayId: Int) {
            Log.d(TAG, "display $displayId changed")
            // Only the default display is re-evaluated; other displays are ignored.
            if (displayId == android.view.Display.DEFAULT_DISPLAY) InstantTriggers.onFold(foldReading().state.code)
        }
    }

    @Synchronized
    fun ensureStarted(context: Context) {
        // This check runs under the lock, so concurrent callers start the monitor only once.
        // started is set last, after every registration.
        if (started) return
        app = context.applicationContext
        prefs = app.getSharedPreferences("device_state", Context.MODE_PRIVATE)
        val handlerThread = HandlerThread("DeviceStateMonitor").also { it.start() }
        thread = handlerThread
        handler = Handler(handlerThread.looper)
        // TYPE_GRAVITY preferred; fall back to raw accelerometer where absent.
        // Batch to 200 ms; posture uses a 6 s floor.
        InstantTriggers.start(app, handler!!)
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager = sm
        val grav = sm.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (grav != null) {
            gravitySensorIsGravity = grav.type == Sensor.TYPE_GRAVITY
            gravitySensorName = grav.name ?: ""
            // A 200 ms report latency lets the sensor deliver events in bursts, which the batch
            // buffer absorbs.
            sm.registerListener(gravityListener, grav, SensorManager.SENSOR_DELAY_NORMAL, BATCH_US, handler)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            sm.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE)?.let {
                hasHingeSensor = true; markFoldable()
                sm.registerListener(hingeListener, it, SensorManager.SENSOR_DELAY_NORMAL, handler)
            }
        }
        // Changes of the default display also re-evaluate the fold state.
        displayManager = app.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // A failed registration is ignored. Fold state then refreshes only from the hinge and
        // window-layout paths.
        try { displayManager!!.registerDisplayListener(displayListener, handler) } catch (e: Exception) {}
        started = true
        Log.i(TAG, "started gravity=$gravitySensorName hinge=$hasHingeSensor")
    }

    // ---- window-layout fold stream ----

    @Volatile private var windowFold: FoldState? = null
    @Volatile private var windowFoldAt = 0L
    @Volatile private var windowFoldSource = 0   // string resource of the source owning it

    /** Owner-tagged push of window layout info. */
    fun onWindowLayoutInfo(info: WindowLayoutInfo, sourceRes: Int) {
        // Only the first folding feature is considered.
        val fold = info.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull()
        if (fold == null) {
            // Clear only when no source or the reporting source owns the slot;
            // an empty push from another source must not clobber the current
            // owner's fold knowledge.
            if (windowFoldSource == 0 || windowFoldSource == sourceRes) {
                windowFold = null; windowFoldAt = 0
            }
            return
        }
        markFoldable()
        // States other than FLAT and HALF_OPENED store null, yet they still claim the slot and
        // timestamp below. foldReading() then skips the window source.
        windowFold = when (fold.state) {
            FoldingFeature.State.FLAT -> FoldState.OPEN
            FoldingFeature.State.HALF_OPENED -> FoldState.HALF_OPEN
            else -> null
        }
        windowFoldAt = SystemClock.elapsedRealtime()
        windowFoldSource = sourceRes
        // Notify the fold consumer like the hinge/display listeners do.
        handler?.post { InstantTriggers.onFold(foldReading().state.code) }
    }

    /** Forget the window fold reading if the given source owns it. */
    fun clearWindowFold(sourceRes: Int) {
        // Only the owning source may clear the reading, matching the empty-push rule above.
        if (windowFoldSource == sourceRes) { windowFold = null; windowFoldAt = 0 }
    }

    // Persisted so a device once seen as foldable stays known as foldable.
    private fun markFoldable() {
        // Before ensureStarted() the prefs are uninitialised and nothing is persisted. Afterwards
        // the flag is written at most once.
        if (::prefs.isInitialized && !prefs.getBoolean("foldable", false))
            prefs.edit().putBoolean("foldable", true).apply()
    }

    /** A hinge sensor or a persisted earlier sighting marks the device foldable. */
    fun isKnownFoldable(): Boolean = hasHingeSensor ||
        (::prefs.isInitialized && prefs.getBoolean("foldable", false))

    /**
     * Sources are tried in priority order: hinge angle, then a window reading under 10 min old
     * with an owner, then smallest width on a known foldable, else UNKNOWN.
     */
    fun foldReading(): FoldReading {
        hingeAngle?.let { a ->
            val st = FoldState.of(FmdCore.foldFromHinge(a, HINGE_OPEN_DEG, HINGE_CLOSED_DEG))
            return FoldReading(st, txt(R.string.fold_src_hinge), txt(R.string.fold_detail_angle, a.toInt()))
        }
        val src = windowFoldSource
        windowFold?.let { f ->
            if (src != 0 &&
                SystemClock.elapsedRealtime() - windowFoldAt < WINDOW_MAX_AGE_MS)
                return FoldReading(f, txt(R.string.fold_src_window), txt(src))
        }
        val sw = currentSmallestWidthDp()
        if (sw != null && isKnownFoldable()) {
            // A smallest width of 600 dp or more counts as unfolded. For example, 673 dp gives
            // OPEN and 411 dp gives CLOSED.
            val st = if (sw >= 600) FoldState.OPEN else FoldState.CLOSED
            return FoldReading(st, txt(R.string.fold_src_screen), txt(R.string.fold_detail_sw, sw))
        }
        return FoldReading(FoldState.UNKNOWN, txt(R.string.fold_src_none),
            if (sw != null) txt(R.string.fold_detail_sw_not_foldable, sw) else txt(R.string.state_read_failed))
    }

    fun currentSmallestWidthDp(): Int? {
        val dm = displayManager ?: return null
        return try {
            val def = dm.getDisplay(android.view.Display.DEFAULT_DISPLAY) ?: return null
            // When the default display is off, the first display that is on is measured instead.
            // If none is on, the default is used anyway.
            val d = if (def.state == android.view.Display.STATE_OFF)       // Cover display active
                dm.displays.firstOrNull { it.state == android.view.Display.STATE_ON } ?: def else def
            val m = DisplayMetrics(); d.getRealMetrics(m)
            val swPx = minOf(m.widthPixels, m.heightPixels)
            (swPx * 160f / m.densityDpi).toInt()
        } catch (e: Exception) { null }
    }

    // ---- posture -------------------------------------------------------------

    /** Age of the last gravity reading (Long.MAX_VALUE when never). */
    fun gravityAgeMs(): Long =
        if (gravity == null) Long.MAX_VALUE else SystemClock.elapsedRealtime() - gravityAt

    /**
     * If the last gravity reading is older than GRAVITY_MAX_AGE_MS, register a
     * one-shot fast listener and wait up to [timeoutMs] for a new reading.
     */
    suspend fun awaitFreshGravity(timeoutMs: Long = 600) {
        // Readings up to 1500 ms old are returned without registering anything.
        if (gravityAgeMs() <= GRAVITY_MAX_AGE_MS) return
        val sm = sensorManager ?: return
        val s = sm.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        val before = gravityAt
        val oneShot = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Raw values are stored with no smoothing, even when the sensor is the
                // accelerometer.
                gravity = floatArrayOf(event.values[0], event.values[1], event.values[2])
                gravityAt = SystemClock.elapsedRealtime()
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        sm.registerListener(oneShot, s, SensorManager.SENSOR_DELAY_FASTEST, handler)
        try {
            val end = SystemClock.elapsedRealtime() + timeoutMs
            // The wait ends on the first gravityAt change, whether from this listener or the
            // batched one, or when timeoutMs elapses.
            while (SystemClock.elapsedRealtime() < end && gravityAt == before)
                delay(20)
            // Give one more reading a moment to arrive before returning.
            delay(40)
        } finally { sm.unregisterListener(oneShot) }
    }

    fun posture(): Posture {
        val g = gravity
        return Posture.of(
            if (g == null) 7
            else FmdCore.posture(g[0], g[1], g[2], true, gravityAgeMs(), 6000L)
        )
    }

    fun gravityText(context: Context): String {
        val c = L10n.ctx(context)
        val g = gravity ?: return c.getString(R.string.gravity_none)
        return c.getString(R.string.gravity_fmt,
            g[0].fmt(), g[1].fmt(), g[2].fmt(),
            c.getString(if (gravitySensorIsGravity) R.string.sensor_gravity else R.string.sensor_accel),
            gravityAgeMs().coerceAtMost(99_999L))
    }

    /**
     * Locale.US keeps the decimal separator a dot whatever the device language.
     */
    private fun Float.fmt() = String.format(Locale.US, "%.1f", this)

    // ---- lock state, looked up live ------------------------------------------

    fun isKeyguardLocked(): Boolean? = try {
        (app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
    } catch (e: Exception) { null }

    /** Device PIN/pattern/password configured (NOT biometric). */
    fun isKeyguardSecure(): Boolean? = try {
        (app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardSecure
    } catch (e: Exception) { null }

    fun isDeviceLocked(): Boolean? = try {
        (app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceLocked
    } catch (e: Exception) { null }

    fun isScreenOn(): Boolean? = try {
        (app.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
    } catch (e: Exception) { null }

    /**
     * This uses the same encoding as snapshot(): 1 true, 0 false, -1 unknown.
     */
    private fun Boolean?.enc() = when (this) { true -> 1; false -> 0; null -> -1 }

    /** Lock/screen readings (1 = true, 0 = false, -1 = unknown):
     *  keyguardLocked, keyguardSecure, deviceLocked, screenOn; then the fold
     *  state code and the posture code. */
    fun snapshot(): IntArray =
        intArrayOf(isKeyguardLocked().enc(), isKeyguardSecure().enc(),
                   isDeviceLocked().enc(), isScreenOn().enc(),
                   foldReading().state.code, posture().code)

    fun statusTextAr(context: Context): String {
        val c = L10n.ctx(context)
        if (!started) return c.getString(R.string.status_not_started)
        val lock = isKeyguardLocked(); val devLock = isDeviceLocked(); val screen = isScreenOn()
        val fg = foregroundPackage ?: c.getString(R.string.status_fg_unknown)
        return listOf(
            c.getString(R.string.status_hinge, c.getString(if (hasHingeSensor) R.string.word_present else R.string.word_absent), c.getString(if (isKnownFoldable()) R.string.word_yes else R.string.word_not_detected)),
            c.getString(R.string.status_gravity, gravityText(c)),
            c.getString(R.string.status_lock, lock.tri(c, R.string.word_locked_f, R.string.word_unlocked_f),
                devLock.tri(c, R.string.word_locked_m, R.string.word_unlocked_m)),
            c.getString(R.string.status_screen, screen.tri(c, R.string.word_on, R.string.word_off)),
            c.getString(R.string.status_fg, fg),
        ).joinToString("\n")
    }

    private fun Boolean?.tri(c: Context, y: Int, n: Int) =
        c.getString(when (this) { true -> y; false -> n; null -> R.string.word_unknown })

    @Volatile
    var foregroundPackage: String? = null
    @Volatile
    var foregroundAt = 0L

    /** Physical-phone reading: fold state shown as a friendly name. */
    @Suppress("DEPRECATION")
    fun phoneStatusText(context: Context): String {
        val c = L10n.ctx(context)
        if (!started) return c.getString(R.string.status_not_started)
        val f = foldReading(); val p = posture()
        // Fold codes 0, 1 and 2 map to unfolded, half-folded and folded; any other code shows as
        // unknown.
        val folded = c.getString(when (f.state.code) {
            0 -> R.string.ps_unfolded; 1 -> R.string.ps_half
            2 -> R.string.ps_folded; else -> R.string.word_unknown })
        // This stays -1 if the rotation lookup throws, which shows as unknown below.
        var rot = -1
        try {
            // The rotation constant is 0 to 3 quarter turns. For example, 3 is shown as 270°.
            rot = (context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager)
                .defaultDisplay.rotation
        } catch (e: Exception) {}
        // Landscape and flat postures also name the exact posture.
        val orient = when (p) {
            Posture.UPSIDE_DOWN -> c.getString(R.string.ps_or_upside)
            Posture.LANDSCAPE_LEFT, Posture.LANDSCAPE_RIGHT ->
                c.getString(R.string.ps_or_land) + " - " + c.getString(p.labelRes)
            Posture.PORTRAIT -> c.getString(R.string.ps_or_portrait)
            Posture.FACE_UP, Posture.FACE_DOWN ->
                c.getString(R.string.ps_or_flat) + " - " + c.getString(p.labelRes)
            else -> c.getString(p.labelRes)
        }
        return listOf(
            c.getString(R.string.ps_fold, folded),
            c.getString(R.string.status_fold_source, f.source(c), f.detail(c)),
            c.getString(R.string.status_posture, c.getString(p.labelRes)),
            c.getString(R.string.ps_orient, orient),
            c.getString(R.string.ps_rotation, if (rot < 0) c.getString(R.string.word_unknown) else "${rot * 90}\u00b0"),
            c.getString(R.string.status_gravity, gravityText(c)),
        ).joinToString("\n")
    }
}

package com.privarix.app.input

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import com.privarix.app.R
import com.privarix.app.core.CoreCodes
import com.privarix.app.core.FmdCore
import com.privarix.app.core.KeyDetector
import com.privarix.app.core.KeySink
import com.privarix.app.core.LongRing
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.VolumeSequence
import com.privarix.app.data.repository.VolumeTimingPrefs
import com.privarix.app.edition.Edition
import com.privarix.app.util.L10n
import com.privarix.app.util.RuleDispatcher
import com.privarix.app.util.txt
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Routes key input into the [KeyDetector]: [fromAccessibility] and [fromShizuku] both
 * push their events into one detector, which runs on its own thread. Fired gestures are
 * dispatched from the detector's sink; status records are queued and drained on the main
 * thread to update the status rows. Accessibility volume presses are mirrored per key for
 * the chord guard.
 */
object KeyInputHub {
    private const val TAG = "KeyInputHub"

    private lateinit var app: Context
    private lateinit var timing: VolumeTimingPrefs
    private lateinit var detector: KeyDetector

    /**
     * Holds up to 64 status records of 13 longs each, filled by the detector thread and drained on
     * the main thread.
     */
    private val statusRing = LongRing(64, 13)
    /**
     * Reused buffer for one drained record. Its size must match the ring's record width of 13.
     */
    private val drainRec = LongArray(13)
    private val drainPosted = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())
    private val shizukuEvents = AtomicInteger(0)
    private val drain = Runnable {
        // Cleared before draining, so a record pushed during the drain posts a new drain instead
        // of waiting in the ring.
        drainPosted.set(false)
        while (statusRing.pop(drainRec)) onStatus(drainRec)
    }
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> pushSettings() }

    @Volatile private var lastLaneA11y = true

    // The route that delivered the last key of any kind, and the last volume edge with its route.
    @Volatile private var lastAnySource: KeySource? = null
    @Volatile private var lastVolumeEvent: ((Context) -> String)? = null
    @Volatile private var lastVolumeSource: KeySource? = null

    // Time of the most recent volume edge, shown next to it so a stale row is recognisable.
    @Volatile private var lastVolumeEventAt = ""

    // The detector's verdict on the last volume sequence, and when it came.
    @Volatile private var lastVolumeResult: ((Context) -> String)? = null
    @Volatile private var lastVolumeResultAt = ""

    // Power key state for the status row.
    @Volatile private var lastPowerSource: KeySource? = null
    @Volatile private var lastPowerResult: ((Context) -> String)? = null
    @Volatile private var lastPowerResultAt = ""
    @Volatile private var lastBurst = 0
    @Volatile private var seenPowerKey = false

    @Synchronized
    fun init(context: Context) {
        // Synchronized and idempotent, so accessibility and Shizuku callers arriving together boot
        // only one detector and one thread.
        if (::app.isInitialized) return
        app = context.applicationContext
        timing = VolumeTimingPrefs(app)
        // Clocked on uptime, the same base as KeyEvent.eventTime and the Shizuku uptimeMs, so
        // pushed timestamps compare directly.
        detector = FmdCore.newKeyDetector { SystemClock.uptimeMillis() }
        // Settings go in before the thread starts, so the first key is judged with the stored
        // timing and rules.
        pushSettings()
        timing.register(prefListener)          // volume + power timing together
        // Armed rules changed at runtime: push them so the detector follows.
        RuleDispatcher.onArmedChanged = { _, _, _ -> pushSettings() }
        RuleDispatcher.warmUp(app)             // load the rules before any key can fire
        val thread = Thread({
            try {
                // If the urgent priority is refused, fall back to display priority. If both fail,
                // the thread keeps its default priority.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY)
            } catch (e: Throwable) {
                try { Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY) } catch (e2: Throwable) {}
            }
            Log.i(TAG, "key detector thread started engine=${FmdCore.engine}")
            detector.run(sink)
        }, "fmd-keys")
        // Daemon, so this thread never keeps the process alive.
        thread.isDaemon = true
        thread.start()
    }

    /** Mirror the timing settings and the armed rules into the detector. */
    internal fun pushSettings() {
        // The preference and rule listeners may call this before init has built the detector.
        if (!::detector.isInitialized) return
        detector.timing(timing.volumeTiming(), timing.powerTiming())
        val armed = RuleDispatcher.armed
        detector.arm(armed[0], armed[1], armed[2], timing.earlyFire)
    }

    /**
     * Feeds an accessibility key event to the detector. Returns true to consume the repeats of a
     * lone held volume key whose long press the detector reported.
     */
    fun fromAccessibility(context: Context, event: KeyEvent): Boolean {
        init(context)
        val code = event.keyCode
        if (code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN &&
            code != KeyEvent.KEYCODE_POWER) return false
        if (!Edition.acceptAccessibilityKey(app)) return false
        // Other actions, such as ACTION_MULTIPLE, are neither fed to the detector nor consumed.
        val down = when (event.action) {
            KeyEvent.ACTION_DOWN -> true
            KeyEvent.ACTION_UP -> false
            else -> return false
        }
        val t = event.eventTime
        // An Up carries no repeat, so it is always passed as 0.
        val repeat = if (down) event.repeatCount else 0

        if (code == KeyEvent.KEYCODE_POWER) {
            detector.push(0, code, down, event.repeatCount, t)
            return false                                         // power is observe-only: never consume
        }

        // If Shizuku key traffic arrived since our last key event, the mirror may be stale: reset it.
        val sShizuku = shizukuEvents.get()
        if (sShizuku != mSeenShizuku) { mSeenShizuku = sShizuku; mirrorReset() }

        // Down marks this key held and starts a chord if the other key is held; Up releases it and
        // ends the chord once both keys are up.
        val isUpKey = code == KeyEvent.KEYCODE_VOLUME_UP
        val peerDown = isDownM(!isUpKey)
        when {
            // Only the first Down of a press updates the mirror, and repeats leave it alone. A
            // chord that has started stays set until both keys are up.
            down && repeat == 0 -> { if (mChord || peerDown) mChord = true; setDownM(isUpKey, true) }
            !down -> { setDownM(isUpKey, false); if (mChord && !mUp && !mDown) mChord = false }
        }
        val holdWord = detector.push(0, code, down, repeat, t)
        // Consume only the repeats of a key whose long press the detector reports as its own (0
        // for up, 1 for down), with no chord and the other key not held. First Downs and Ups
        // always pass through.
        return down && repeat > 0 && holdWord == (if (isUpKey) 0 else 1) && !mChord && !peerDown
    }
    private fun isDownM(up: Boolean): Boolean = if (up) mUp else mDown
    private fun setDownM(up: Boolean, v: Boolean) { if (up) mUp = v else mDown = v }

    /** Clears the accessibility press mirror and the chord flag. */
    private fun mirrorReset() { mUp = false; mDown = false; mChord = false }

    /** Feeds a key event delivered through Shizuku to the detector. */
    fun fromShizuku(context: Context, keyCode: Int, down: Boolean, uptimeMs: Long) {
        init(context)
        if (!Edition.acceptExternalKey(app)) return
        shizukuEvents.incrementAndGet()
        detector.push(1, keyCode, down, 0, uptimeMs)
    }

    /** Drops the detector's in-flight state and the press mirror. */
    fun resetDetectors() {
        if (!::app.isInitialized) return                     // detector not booted: nothing in flight
        detector.reset()
        // The mirror is written on the main thread, so it is reset there too.
        if (Looper.myLooper() == Looper.getMainLooper()) mirrorReset() else main.post { mirrorReset() }
    }

    /** The detector's counters; all zero before the detector exists. */
    fun stats(): LongArray = LongArray(8).also { if (::detector.isInitialized) detector.stats(it) }

    private fun onStatus(r: LongArray) {
        // Lane 0 is the accessibility route and any other lane is Shizuku, matching the lane
        // argument given to push.
        val source = if (r[1] == 0L) KeySource.ACCESSIBILITY
        else KeySource.SHIZUKU
        // A negative r[2] carries no key edge, so such a record leaves the last route unchanged.
        if (r[2] >= 0) lastAnySource = source
        when (r[0]) {
            0L -> volumeStatus(r, source)
            else -> powerStatus(r, source)
        }
    }

    private fun volumeStatus(r: LongArray, source: KeySource) {
        val key = if (r[8] == 1L) R.string.vol_key_down else R.string.vol_key_up
        val edge: ((Context) -> String)? = when (r[7]) {
            1L -> txt(R.string.vol_ev_down, txt(key))
            2L -> txt(R.string.vol_ev_up, txt(key))
            3L -> txt(R.string.vol_ev_down_chord, txt(key))
            4L -> txt(R.string.vol_ev_up_after_chord, txt(key))
            else -> null
        }
        val taps = r[10]
        val span = r[11]
        // A negative r[6] means nothing fired.
        val gesture = if (r[6] >= 0L) CoreCodes.gesture(r[6]) else null
        // Id 21 = VOLUME_SEQUENCE: the row shows the recorded sequence rather than the gesture name.
        val seqKey = if (r[6] == 21L) VolumeSequence.fromCode(span) else null
        val verdict: ((Context) -> String)? = when (r[9]) {
            3L ->
                if (gesture == null) null
                else if (seqKey != null) { c: Context -> L10n.str(c, R.string.vol_res_fired_seq,
                    VolumeSequence.arrows(seqKey), VolumeSequence.spoken(c, seqKey)) }
                else if (gesture == GestureType.VOLUME_SEQUENCE) txt(R.string.vol_res_invalid)
                else if (span >= 0) txt(R.string.vol_res_fired_gap, txt(gesture.labelRes), span)
                else txt(R.string.vol_res_fired, txt(gesture.labelRes))
            5L -> txt(R.string.vol_res_single)
            6L -> txt(R.string.vol_res_too_many, taps)
            7L -> txt(R.string.vol_res_gap_oor, taps)
            2L -> txt(R.string.vol_res_too_fast, taps, span)
            1L -> txt(R.string.vol_res_chord)
            8L -> txt(R.string.vol_res_mixed, taps)
            9L -> txt(R.string.vol_res_hold_too_many, taps)
            4L -> txt(R.string.vol_res_invalid)
            else -> null
        }
        // The edge and the verdict from one record share a single timestamp.
        val at = now()
        if (edge != null) { lastVolumeEvent = edge; lastVolumeEventAt = at; lastVolumeSource = source }
        if (verdict != null) { lastVolumeResult = verdict; lastVolumeResultAt = at }
        // Fired gestures also reach logcat with the engine and the lag since the event.
        if (gesture != null) {
            val name = seqKey?.let(VolumeSequence::key) ?: gesture.name
            Log.i(TAG, "fired $name gap=$span engine=${FmdCore.engine} " +
                "lagMs=${SystemClock.uptimeMillis() - r[4]}")
        }
    }

    private fun powerStatus(r: LongArray, source: KeySource) {
        val payload = LongArray(8)
        // Copies r[5..12]. For example, r[5] becomes payload[0] (fired), r[6] becomes burst, r[7]
        // becomes reason, r[8] becomes taps, r[11] becomes gapEnd and r[12] becomes lostUps.
        System.arraycopy(r, 5, payload, 0, payload.size)
        // Every power key observed, by the route that observed it.
        val isDown = if (r[2] == 1L) true
        else if (r[2] == 0L) false else null
        // Only a Down records the route. An Up or an edgeless record keeps the previous one.
        if (isDown == true) { lastPowerSource = source; seenPowerKey = true }
        // Every power record is logged here, including those without a result, before the early
        // return below.
        PowerTestLog.onEvent(lastPowerSource, isDown, r[3], r[4],
            payload, timing.powerGapMs)
        val reason = payload[2]
        if (reason == 0L) return                             // no result yet: nothing to report
        val fired = payload[0]
        val burst = payload[1].toInt()
        val taps = payload[3]
        seenPowerKey = true
        // A zero burst keeps the last non-zero burst on the status row.
        if (burst > 0) lastBurst = burst
        val gesture = if (fired >= 0) CoreCodes.gesture(fired) else null
        val verdict: ((Context) -> String)? = when (reason) {
            // A hold is reported as fired only if its code maps to a gesture. Otherwise no verdict
            // is recorded.
            2L -> gesture?.let { txt(R.string.power_res_hold_fired, txt(it.labelRes)) }
            4L -> txt(R.string.power_res_hold_single)
            3L -> txt(R.string.power_res_hold_too_many, taps)
            else -> null
        }
        val at = now()
        if (verdict != null) { lastPowerResult = verdict; lastPowerResultAt = at }
        Log.i(TAG, "Power result=$reason burst=$burst fired=${gesture?.name} gapEnd=${payload[6]} " +
            "lostUps=${payload[7]} lagMs=${SystemClock.uptimeMillis() - r[4]}")
        if (gesture == null && burst > 0)
            Log.i(TAG, "Power burst $burst ignored (only 2, 3 and 4 fire rules)")
    }

    // Accessibility press mirror for the chord guard, and the Shizuku event count last seen.
    private var mSeenShizuku = 0
    private var mChord = false
    private var mUp = false
    private var mDown = false

    /**
     * Runs on the detector thread. The volume gesture is in r[6] and the power gesture in r[5].
     * The gesture is dispatched before its status record is queued.
     */
    private val sink = KeySink { r: LongArray ->
        val fired = if (r[0] == 0L) r[6]
                    else r[5]
        if (fired >= 0) {
            RuleDispatcher.firedAt = SystemClock.uptimeMillis()
            Log.i("FMD.Latency", "fired=$fired event->detect=${r[4] - r[3]}ms " +
                "detect->now=${RuleDispatcher.firedAt - r[4]}ms")
            // r[11] is passed through unchanged with the fired code.
            try { RuleDispatcher.fireKey(app, fired, r[11]) }
            catch (t: Throwable) { Log.e(TAG, "fire", t) }   // a failing command must not stop the detector
        }
        statusRing.push(r)
        // At most one drain is posted at a time. Later records join the pending drain.
        if (!drainPosted.getAndSet(true)) main.post(drain)
    }

    /** The volume status as the user sees it: last edge, its route, and the last result. */
    fun volumeStatusAr(context: Context): String {
        val c = L10n.ctx(context)
        // Stays unseen until the first volume edge is recorded. A verdict alone does not change
        // it.
        val ev = lastVolumeEvent ?: return c.getString(R.string.volume_status_unseen)
        val dash = c.getString(R.string.dash)
        val res = lastVolumeResult
        return c.getString(R.string.volume_status_seen,
            c.getString(R.string.with_time, ev(c), lastVolumeEventAt),
            lastVolumeSource?.let { c.getString(it.labelRes) } ?: dash,
            if (res != null) c.getString(R.string.with_time, res(c), lastVolumeResultAt) else dash)
    }

    /** The power status: last burst, its route, and the last result if any. */
    fun powerStatusAr(context: Context): String {
        val c = L10n.ctx(context)
        if (!seenPowerKey) return c.getString(R.string.power_status_unseen)
        val base = c.getString(R.string.power_status_seen2, lastBurst,
            lastPowerSource?.let { c.getString(it.labelRes) } ?: c.getString(R.string.dash))
        val r = lastPowerResult ?: return base
        // The result goes on its own line below the burst and route.
        return base + "\n" + c.getString(R.string.with_time, r(c), lastPowerResultAt)
    }

    fun lastSource(): KeySource? = lastAnySource

    fun noteDuplicatePower(uptimeMs: Long, device: String) {
        PowerTestLog.onDuplicate(uptimeMs, device)
    }

    private fun now(): String =
        SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
}

package com.privarix.app.shizuku

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.KeyEvent
import com.privarix.app.R
import com.privarix.app.core.FmdCore
import com.privarix.app.input.KeyDedupe
import com.privarix.app.input.KeyInputHub
import com.privarix.app.util.L10n
import com.privarix.app.util.txt
import kotlin.math.abs
import rikka.shizuku.Shizuku

/**
 * Optional key source.
 *
 * Reads physical key events from a `getevent -l` reader running in a Shizuku user service
 * ([KeyEventUserService]) and feeds them into [com.privarix.app.input.KeyInputHub].
 * The user service is bound as a non-daemon, so it exits with the app.
 */
object ShizukuKeySource {
    private const val TAG = "ShizukuKeys"
    const val SHIZUKU_PACKAGE = "moe.shizuku.privileged.api"
    const val PERMISSION_REQUEST_CODE = 7301
    private const val POLL_MS = 10_000L

    private lateinit var app: Context
    private val main = Handler(Looper.getMainLooper())
    private var listenersInstalled = false

    // Desired state. `wanted` is set by start()/stop(); the lifecycle of the binding is
    // driven entirely by refresh().
    @Volatile private var wanted = false
    @Volatile private var bound = false
    @Volatile private var reading = false

    @Volatile private var service: IKeyEventService? = null
    @Volatile var serviceUid = -1
        private set

    /** Reason we're not running, or null when fine. */
    @Volatile var lastError: ((Context) -> String)? = null
        private set

    /** True only after this reader session has delivered at least one key event. */
    @Volatile private var deliveredThisSession = false

    /** Demand-driven restart backoff (reset whenever an event actually flows). */
    private var restartDelay = 2000L

    private val dedupe = KeyDedupe()

    private val args by lazy {
        Shizuku.UserServiceArgs(ComponentName(app.packageName, KeyEventUserService::class.java.name))
            .daemon(false) // exits with our process
            .processNameSuffix("keyreader")
            .tag("fmd_key_reader")
            .debuggable(false)
            .version(220)
    }

    private val parser by lazy { FmdCore.GeteventParser() }

    fun init(context: Context) {
        // The application context is kept once; later calls never replace it.
        if (!::app.isInitialized) app = context.applicationContext
        // Listeners are added only once per process.
        if (listenersInstalled) return
        listenersInstalled = true
        runCatching {
            Shizuku.addBinderReceivedListenerSticky({ main.post { refresh() } }, main)
            Shizuku.addBinderDeadListener({ main.post { onShizukuDead() } }, main)
            Shizuku.addRequestPermissionResultListener(
                { requestCode, _ -> if (requestCode == PERMISSION_REQUEST_CODE) main.post { refresh() } }, main
            )
        }.onFailure { android.util.Log.w(TAG, "listeners", it) }
    }

    fun isInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(SHIZUKU_PACKAGE, 0); true
    } catch (e: Exception) { false }

    fun isRunning(): Boolean = runCatching { Shizuku.pingBinder() }.getOrDefault(false)

    /**
     * Defaults to true on failure, so an unreachable Shizuku is reported as too old.
     */
    fun isPreV11(): Boolean = runCatching { Shizuku.isPreV11() }.getOrDefault(true)

    fun isGranted(): Boolean = runCatching {
        isRunning() && !Shizuku.isPreV11() &&
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)

    /** Whether the reader session is actually alive (service bound + getevent started). */
    fun isReading(): Boolean = reading

    /** True once the current reader session has delivered at least one key event. */
    fun isDeliveringKeys(): Boolean = reading && deliveredThisSession

    fun wantsToRun(context: Context): Boolean =
        com.privarix.app.data.repository.KeySourcePrefs(context)
            .let { it.fastMode != com.privarix.app.data.repository.KeySourceMode.ACCESSIBILITY_ONLY } && isGranted()

    fun requestPermission(context: Context): String? {
        fun s(id: Int, vararg a: Any): String = L10n.str(context, id, *a)
        init(context)
        // A running Shizuku counts even if the package lookup fails.
        if (!isInstalled(context) && !isRunning()) {
            return s(R.string.shz_not_installed)
        }
        if (!isRunning()) return s(R.string.shz_not_running)
        if (isPreV11()) return s(R.string.shz_too_old)
        return try {
            when {
                Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED -> {
                    refresh(); null
                }
                // A true rationale flag is treated as a permanent denial; no request is made.
                Shizuku.shouldShowRequestPermissionRationale() ->
                    s(R.string.shz_denied_forever)
                else -> {
                    Shizuku.requestPermission(PERMISSION_REQUEST_CODE); null
                }
            }
        } catch (t: Throwable) {
            s(R.string.shz_request_failed, t.message ?: t.javaClass.simpleName)
        }
    }

    /** Periodic reconcile while wanted. */
    private val poll = object : Runnable {
        override fun run() {
            refresh()
            // Re-posts itself only while wanted; stop() also removes the pending tick.
            if (wanted) main.postDelayed(this, POLL_MS)
        }
    }

    /** Opt in. Binds + reads now, and self-heals across Shizuku/reader restarts. */
    fun start(context: Context) {
        init(context)
        wanted = true
        // Removes any earlier poll chain so repeated start() calls keep a single one.
        main.removeCallbacks(poll)
        refresh()
        // Periodic safety net: cheap no-op when already healthy.
        main.postDelayed(poll, POLL_MS)
    }

    fun stop() {
        wanted = false
        main.removeCallbacks(poll)
        main.removeCallbacks(restartReader)
        teardown()
    }

    /** Reconcile actual state with `wanted`. Must run on the main thread. */
    fun refresh() {
        if (!::app.isInitialized) return
        // Calls from other threads are re-posted rather than run, so all state changes happen on
        // the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { refresh() }; return }
        val want = wanted && com.privarix.app.data.repository.KeySourcePrefs(app).fastMode != com.privarix.app.data.repository.KeySourceMode.ACCESSIBILITY_ONLY && isGranted()
        when {
            want && !bound -> bind()
            !want && bound -> {
                // Only reports revocation when Shizuku is still running; a stopped Shizuku is not
                // a revocation.
                if (wanted && !isGranted() && isRunning()) lastError = txt(R.string.shz_revoked)
                teardown()
            }
            // Bound with a service but no reader: restart with backoff rather than immediately.
            want && service != null && !reading && !restartPending -> scheduleRestart()
            // else: healthy, or nothing to do.
        }
    }

    private fun bind() {
        runCatching {
            Shizuku.bindUserService(args, connection)
            bound = true
            android.util.Log.i(TAG, "bindUserService requested")
        }.onFailure {
            bound = false
            lastError = txt(R.string.shz_bind_failed, it.message ?: it.javaClass.simpleName)
            android.util.Log.e(TAG, "bind", it)
        }
    }

    private fun teardown() {
        // Cancels any pending reader restart first so it cannot start a reader after teardown.
        main.removeCallbacks(restartReader)
        restartPending = false
        runCatching { service?.stopReading() }
        if (bound) {
            runCatching {
                Shizuku.unbindUserService(args, connection, true)
            }
        }
        bound = false
        service = null
        markStopped()
    }

    private fun markStopped() {
        reading = false
        deliveredThisSession = false
        dedupe.clear()
        KeyInputHub.resetDetectors()
    }

    private fun onShizukuDead() {
        android.util.Log.w(TAG, "Shizuku binder died")
        // The binder is dead, so no unbind is attempted; state is just reset.
        bound = false
        service = null
        markStopped()
        if (wanted) lastError = txt(R.string.shz_died)
        // Don't tight-loop against a dead binder; wait for BinderReceived (refresh) or the
        // poll tick to rebind once Shizuku is back.
    }

    // Connection to the Shizuku user service.
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A dead or missing binder leaves service null, so refresh() or the poll will retry.
            if (binder == null || !binder.pingBinder()) {
                lastError = txt(R.string.shz_no_response)
                main.post { teardown() }
                return
            }
            val ks = IKeyEventService.Stub.asInterface(binder)
            service = ks
            // -1 when the uid query fails.
            serviceUid = runCatching { ks.myUid() }.getOrDefault(-1)
            android.util.Log.i(TAG, "user service connected uid=$serviceUid")
            main.post { startReader() }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            android.util.Log.w(TAG, "user service disconnected")
            bound = false
            service = null
            markStopped()
            if (wanted) scheduleRestart()
        }
    }

    private fun startReader() {
        // Without a service, refresh() decides whether to bind again.
        val s = service ?: run { refresh(); return }
        if (!wanted) return
        // Clears dedupe and detector state from the previous session. reading stays false until
        // startReading returns, so deliver() drops lines arriving before then.
        markStopped()
        try {
            reading = s.startReading(listener)
            if (reading) {
                lastError = null
                android.util.Log.i(TAG, "getevent reader started")
            } else {
                scheduleRestart()
            }
        } catch (t: Throwable) {
            reading = false
            lastError = txt(R.string.shz_reader_failed, t.message ?: t.javaClass.simpleName)
            scheduleRestart()
        }
    }

    /** Demand-driven, back‑off restart of the getevent reader. Main thread only. */
    private val restartReader = Runnable {
        restartPending = false
        if (!wanted) return@Runnable
        // A bound service only needs its reader restarted; otherwise refresh() rebinds.
        if (service != null && bound) startReader() else refresh()
    }

    private var restartPending = false

    private fun scheduleRestart() {
        main.removeCallbacks(restartReader)
        main.postDelayed(restartReader, restartDelay)
        restartPending = true
        // The delay just posted is used before doubling: 2000, 4000, 8000, 16000, then 30000 ms at
        // most.
        restartDelay = (restartDelay * 2).coerceAtMost(30_000L)
    }

    private val listener = object : IKeyEventListener.Stub() {
        override fun onKeyLine(line: String?) {
            if (line == null) return
            // Receive time is captured before parsing; it is the fallback timestamp.
            val received = android.os.SystemClock.uptimeMillis()
            val enc = parser.parse(line)
            when {
                // -2 must be tested before the general negative case, or lines the fast parser
                // cannot decode would be dropped as non-key events.
                enc == -2L -> {
                    // The fast parser could not decode the line; fall back to the regex parser.
                    val pk = parse(line, received) ?: return
                    deliver(pk.keyCode, pk.down, pk.uptimeMs, line, -1, 0)
                }
                enc < 0L -> Unit                              // not a key event
                else -> {
                    val sec = parser.sec; val usec = parser.usec
                    // A negative sec or usec means the line had no stamp, so the receive time is
                    // used.
                    val up = if (sec >= 0 && usec >= 0) toUptime(sec, usec, received) else received
                    deliver(
                        com.privarix.app.core.KotlinGetevent.keyCode(enc),
                        com.privarix.app.core.KotlinGetevent.down(enc),
                        up,
                        line,
                        com.privarix.app.core.KotlinGetevent.devStart(enc),
                        com.privarix.app.core.KotlinGetevent.devLen(enc)
                    )
                }
            }
        }

        override fun onReaderExit(exitCode: Int, tail: String?) {
            main.post {
                markStopped()
                val detail = tail?.trim()?.take(300).orEmpty()
                // -1001 is reported separately as a failure to start getevent; the detail is
                // capped at 300 characters.
                lastError = if (exitCode == -1001) {
                    txt(R.string.shz_getevent_start_failed, detail)
                } else {
                    if (detail.isEmpty()) txt(R.string.shz_getevent_exit, exitCode)
                    else txt(R.string.shz_getevent_exit_msg, exitCode, detail)
                }
                android.util.Log.w(TAG, "getevent exit $exitCode ${detail}")
                if (wanted) scheduleRestart()
            }
        }
    }

    /** De-dupes key reports, notes duplicated power presses, then feeds the hub. */
    private fun deliver(keyCode: Int, down: Boolean, t: Long, line: String, devStart: Int, devLen: Int) {
        // Drops events after stop() and while a reader session is not marked as started.
        if (!wanted || !reading) return
        // Only the power key's duplicates are reported; other duplicates are dropped silently.
        if (dedupe.isDuplicate(keyCode, down, t)) {
            // Device name comes from the parser's offsets when valid, else from a regex parse.
            if (keyCode == android.view.KeyEvent.KEYCODE_POWER)
                // The offsets are bounds-checked against the line before substring; otherwise the
                // regex's device group, which may be empty, is used.
                KeyInputHub.noteDuplicatePower(t, if (devStart >= 0 && devLen > 0 && devStart + devLen <= line.length) line.substring(devStart, devStart + devLen) else (parse(line, t)?.device ?: ""))
            return
        }
        if (!deliveredThisSession) {
            deliveredThisSession = true
            // Posted to the main thread, where the backoff is otherwise updated; this callback
            // runs off it.
            main.post { restartDelay = 2000L }
        }
        rawLastLine = line
        KeyInputHub.fromShizuku(app, keyCode, down, t)
    }

    @Volatile private var rawLastLine = ""

    /**
     * The stored line is trimmed and capped at 160 characters only when read.
     */
    val lastLine: String get() = rawLastLine.trim().take(160)

    /** Parses one `getevent -l` line; null if it isn't a volume or power key event. */
    fun parse(line: String, receivedUptime: Long): ParsedKey? {
        val m = lineRegex.find(line) ?: return null
        val keyCode = when (m.groupValues[4]) {
            "KEY_VOLUMEUP" -> KeyEvent.KEYCODE_VOLUME_UP
            "KEY_VOLUMEDOWN" -> KeyEvent.KEYCODE_VOLUME_DOWN
            "KEY_POWER" -> KeyEvent.KEYCODE_POWER
            else -> return null
        }
        // Value 2 (autorepeat) matches none of these and yields null.
        val down = when (m.groupValues[5].uppercase()) {
            "DOWN", "00000001", "1" -> true
            "UP", "00000000", "0" -> false
            else -> return null
        }
        // Both groups are empty when the line has no timestamp, which falls back to the receive
        // time.
        val sec = m.groupValues[1].toLongOrNull()
        val usec = m.groupValues[2].toLongOrNull()
        val uptime = if (sec != null && usec != null) toUptime(sec, usec, receivedUptime) else receivedUptime
        return ParsedKey(keyCode, down, uptime, m.groupValues[3])
    }

    /**
     * `getevent -l` lines look like:
     *   [  41289.255238] /dev/input/event1: EV_KEY  KEY_VOLUMEUP  DOWN
     * Anchored on the KEY_* symbol; the timestamp and device segments are optional.
     */
    private val lineRegex = Regex(
        """(?:\[\s*(\d+)\.(\d+)\s*\])?\s*(?:(/dev/input/[^:\s]+):)?.*?\bEV_KEY\s+(KEY_VOLUMEUP|KEY_VOLUMEDOWN|KEY_POWER)\s+(\S+)"""
    )

    data class ParsedKey(val keyCode: Int, val down: Boolean, val uptimeMs: Long, val device: String = "")

    /**
     * Takes [age] if it lies within -50..5000 ms and is closer to zero than [best];
     * [Long.MIN_VALUE] means no candidate yet.
     */
    private fun pickAge(best: Long, age: Long): Long =
        if (age in -50L..5_000L && (best == Long.MIN_VALUE || abs(age) < abs(best))) age else best

    /**
     * Converts a `getevent` stamp to the `uptimeMillis` clock. The stamp's age is estimated
     * against the wall, elapsed-realtime and uptime clocks, and the most plausible one is used;
     * if none is plausible, the receive time is returned.
     */
    private fun toUptime(sec: Long, usec: Long, received: Long): Long {
        // The stamp's clock is unknown, so its age is measured against the wall, elapsed-realtime
        // and uptime clocks. For sec=41289, usec=255238, evMs is 41289255; with uptime at 41289300
        // the uptime age is 45 ms, and 41289255 is returned if no other clock gives an age nearer
        // zero.
        val evMs = sec * 1000L + usec / 1000L
        val now = android.os.SystemClock.uptimeMillis()
        var age = Long.MIN_VALUE
        age = pickAge(age, System.currentTimeMillis() - evMs)
        age = pickAge(age, android.os.SystemClock.elapsedRealtime() - evMs)
        age = pickAge(age, now - evMs)
        return if (age == Long.MIN_VALUE) received
               else (now - age.coerceAtLeast(0L)).coerceAtMost(now)
    }

}

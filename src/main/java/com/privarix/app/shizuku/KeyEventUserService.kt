package com.privarix.app.shizuku

import android.os.Bundle
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

/**
 * Runs INSIDE the Shizuku-spawned process (full shell/system permissions), not in the app process.
 * Exposes key-event streaming + shell commands to the app over Binder.
 *
 * - [startReading] spawns `getevent -lqt`, filters to the hardware keys, and streams each matching
 *   `EV_KEY` line back to the app via [IKeyEventListener]. The process is killed by
 *   [stopReading]/[destroy]/[exit].
 * - [exec] runs a shell command and returns `(exit code, combined output)`.
 */
class KeyEventUserService : IKeyEventService.Stub() {

    /**
     * Both fields are volatile, so isReading and other Binder threads see changes without taking
     * lock.
     */
    @Volatile private var process: Process? = null
    // Whether a getevent reader is currently running.
    @Volatile private var reading = false
    private val lock = Any()

    /**
     * Stops reading and ends this process.
     */
    override fun destroy() {
        stopReading()
        // Never returns; the whole service process ends here.
        System.exit(0)
    }

    override fun exit() = destroy()

    override fun isReading(): Boolean = reading

    override fun myUid(): Int = android.os.Process.myUid()

    override fun exec(command: String?, timeoutMs: Int): Bundle {
        val result = Bundle()
        // A null or blank command returns code -1 without starting a shell.
        if (command.isNullOrBlank()) {
            result.putInt("code", -1); result.putString("out", "empty command"); return result
        }
        val p = try {
            ProcessBuilder("/system/bin/sh", "-c", command).redirectErrorStream(true).start()
        } catch (e: Exception) {
            result.putInt("code", -1); result.putString("out", e.message ?: e.javaClass.simpleName); return result
        }
        val out = StringBuilder()
        val reader = Thread {
            try {
                p.inputStream.bufferedReader().use { r ->
                    val buf = CharArray(1024)
                    var n = r.read(buf)
                    while (n >= 0) {
                        // Output is capped at 8192 chars. Later reads still drain the pipe so the
                        // command cannot block on a full pipe.
                        synchronized(out) { if (out.length < 8192) out.append(buf, 0, minOf(n, 8192 - out.length)) }
                        n = r.read(buf)
                    }
                }
            } catch (_: Exception) {}
        }.apply { isDaemon = true; name = "exec-out" }
        reader.start()
        // The timeout is clamped to 500..30000 ms, e.g. 0 becomes 500 and 60000 becomes 30000.
        val finished = try { p.waitFor(timeoutMs.coerceIn(500, 30_000).toLong(), TimeUnit.MILLISECONDS) }
        catch (_: InterruptedException) { false }
        // On timeout the command is destroyed and the code is EXIT_TIMEOUT (-2). Output read so
        // far is still returned.
        val code = if (finished) p.exitValue() else {
            try { p.destroy() } catch (_: Exception) {}
            EXIT_TIMEOUT
        }
        // Waits at most 300 ms for remaining output. The reader is a daemon, so a stuck read
        // cannot keep the process alive.
        try { reader.join(300) } catch (_: Exception) {}
        result.putInt("code", code)
        result.putString("out", synchronized(out) { out.toString() })
        return result
    }

    override fun startReading(listener: IKeyEventListener?): Boolean {
        if (listener == null) return false
        synchronized(lock) {
            // Starting again replaces any running reader. Its pump sees it is no longer current
            // and does not report.
            stopReadingLocked()
            val p = try {
                ProcessBuilder(GETEVENT, "-lqt").start()
            } catch (e: Exception) {
                Log.e(TAG, "cannot start getevent", e)
                // Start failures are reported through onReaderExit with EXIT_START_FAILED, and
                // false is also returned. Errors from the listener itself are ignored.
                try { listener.onReaderExit(EXIT_START_FAILED, e.message ?: e.javaClass.simpleName) }
                catch (_: Exception) {}
                return false
            }
            process = p
            reading = true

            // Drain stderr so the pipe can't fill up; the text is reported when the reader exits.
            val err = StringBuffer()
            val errThread = Thread {
                try {
                    p.errorStream.bufferedReader().use { r ->
                        while (true) {
                            val l = r.readLine() ?: break
                            // Stderr is kept to about 600 chars, but reading continues so the pipe
                            // keeps draining.
                            if (err.length < 600) err.append(l).append('\n')
                        }
                    }
                } catch (_: Exception) {}
            }.apply { isDaemon = true; name = "getevent-err" }
            errThread.start()

            // Pump thread: forward EV_KEY lines of the watched keys. Ends this process when the
            // listener fails; otherwise reports the exit code once getevent ends.
            val outThread = Thread {
                var listenerDead = false
                try {
                    p.inputStream.bufferedReader().use { r ->
                        while (true) {
                            val line = r.readLine() ?: break
                            if (!line.contains("EV_KEY")) continue
                            if (KEYS.none { line.contains(it) }) continue
                            try {
                                listener.onKeyLine(line)
                            } catch (_: Exception) {
                                listenerDead = true
                                break
                            }
                        }
                    }
                } catch (_: Exception) {}
                val code = try {
                    // getevent does not end by itself, so it is destroyed before waitFor when the
                    // listener failed; otherwise waitFor would block.
                    if (listenerDead) p.destroy()
                    p.waitFor()
                } catch (_: Exception) {
                    -1
                }
                // Only the pump whose process is still current clears state and reports the exit.
                // A pump replaced by startReading or ended by stopReading exits silently.
                val current = synchronized(lock) {
                    (process === p).also { if (it) { process = null; reading = false } }
                }
                when {
                    // A failed listener call ends the whole service process.
                    listenerDead -> System.exit(0)
                    current -> try { listener.onReaderExit(code, err.toString().trim()) } catch (_: Exception) {}
                }
            }.apply { isDaemon = true; name = "getevent-out" }
            outThread.start()
        }
        return true
    }

    override fun stopReading() = synchronized(lock) { stopReadingLocked() }

    private fun stopReadingLocked() {
        val p = process
        process = null // clear first so the exiting pump doesn't fire onReaderExit on the old listener
        reading = false
        if (p != null) try { p.destroy() } catch (_: Exception) {}
    }

    companion object {
        private const val TAG = "FmdKeyUserService"
        private const val GETEVENT = "/system/bin/getevent"
        private val KEYS = listOf("KEY_VOLUMEUP", "KEY_VOLUMEDOWN", "KEY_POWER")
        const val EXIT_START_FAILED = -1001
        const val EXIT_TIMEOUT = -2
    }
}

package com.privarix.app.lightning

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

object LtSfx {

    @Volatile var liveBusy: (() -> Boolean)? = null
    private val queued = ArrayList<String>()

    /** One spoken text segment with an optional effect id. */
    data class Seg(val text: String, val fx: String? = null)

    /**
     * SoundPool player for the short effects in assets/sfx (ambient clips excluded).
     * Game sounds skip the slot pacing and replace each other; all other effects are paced by slot().
     */
    class Pool(c: Context, val callAudio: Boolean) {
        private val ctx = c.applicationContext
        // Call audio uses the voice-communication usage, everything else the media usage.
        private val sp = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(
            AudioAttributes.Builder().setUsage(
                if (callAudio) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        ).build()
        private val ids = java.util.concurrent.ConcurrentHashMap<String, MutableList<Int>>()
        private val ready = java.util.concurrent.ConcurrentHashMap.newKeySet<Int>()
        init { sp.setOnLoadCompleteListener { _, sid, st ->
            if (st == 0) {
                ready.add(sid)
                loaded++
                if (firstReadyMs < 0 && firstIds.contains(sid)) firstReadyMs = SystemClock.uptimeMillis() - t0
            }
        } }
        val queuedCount: Int get() = durs.size

        private val queuedFiles = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
        private val trickling = java.util.concurrent.atomic.AtomicBoolean(false)
        @Volatile
        var loaded = 0
            private set
        @Volatile
        var trickled = 0
            private set
        @Volatile
        var released = false
            private set
        @Volatile
        var complete = false
            private set
        @Volatile
        var waitedMs = 0L
            private set
        @Volatile
        var firstReadyMs = -1L
            private set
        private val firstIds = java.util.concurrent.ConcurrentHashMap.newKeySet<Int>()
        private val wanted = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
        // Expected duration in ms per loaded sound id.
        private val durs = ConcurrentHashMap<Int, Long>()

        fun preload(firstOnly: Boolean = false, pauseMs: Long = 0L): Boolean {
            // Only one paced trickle (pauseMs > 0) runs at a time; an unpaced call skips the flag
            // and simply waits for the lock of preloadLocked.
            if (pauseMs > 0 && !trickling.compareAndSet(false, true)) return false
            // The finally block clears the flag even when loading throws, so a later paced call
            // can run.
            try { preloadLocked(firstOnly, pauseMs) } finally { if (pauseMs > 0) trickling.set(false) }
            return true
        }

        @Synchronized
        private fun preloadLocked(firstOnly: Boolean, pauseMs: Long) {
            // Loads every non-ambient .ogg in sfx/ in preloadOrder; firstOnly limits it to the first clips.
            val files = try { ctx.assets.list("sfx") ?: arrayOf() } catch (e: Exception) { arrayOf<String>() }
            // t0 is set only on the first preload, so firstReadyMs is measured from that call.
            if (t0 == 0L) t0 = SystemClock.uptimeMillis()
            waitedMs = 0L
            trickled = 0
            for (f in (preloadOrder(files.toList()))) {
                if (released) break
                if (!f.endsWith(".ogg") || f.startsWith("amb_")) continue
                if (firstOnly && !isFirst(f)) continue
                // A paced trickle waits until the live game is idle; an unpaced load does not yield.
                if (pauseMs > 0 && !idleWait()) return
                if (loadOne(f)) {
                    trickled++
                    if (pauseMs > 0) try { Thread.sleep(pauseMs) } catch (e: InterruptedException) { return }
                }
            }
            // complete only after a full pass that was not cut short by release
            if (!firstOnly && !released) complete = true
        }

        // True = load now. Waits while the live game is busy (polling every 200 ms) and, for at most 2 s,
        // while earlier loads are still pending (polling every 20 ms). False if released, replaced or interrupted.
        private fun idleWait(): Boolean {
            val w0 = SystemClock.uptimeMillis()
            while (!released && livePool === this) {
                // A throwing busy check counts as idle, so a faulty callback cannot stall loading.
                val busy = try { liveBusy?.invoke() == true } catch (e: Exception) { false }
                // durs counts submitted loads and loaded counts finished ones; with 5 submitted
                // and 3 finished, 2 are pending and the trickle holds back.
                val behind = durs.size - loaded > 1 && SystemClock.uptimeMillis() - w0 < 2000L   // queued clips have not finished loading yet
                if (!busy && !behind) { waitedMs += SystemClock.uptimeMillis() - w0; return true }
                try { Thread.sleep(if (busy) 200L else 20L) } catch (e: InterruptedException) { return false }
            }
            return false
        }

        private fun loadOne(f: String): Boolean {
            // Each file is submitted at most once across preload and want; a repeat returns false,
            // so it neither counts as trickled nor triggers the pause.
            if (!queuedFiles.add(f)) return false
            // The variant suffix after the last underscore is dropped, so "hit_2.ogg" maps to
            // "hit"; a file without an underscore keeps its whole base name.
            val name = f.removeSuffix(".ogg").substringBeforeLast('_')
            try {
                val fd = ctx.assets.openFd("sfx/$f")
                // An oversized file stays marked in queuedFiles, so it is never retried.
                if (fd.length > 160000) { fd.close(); return false }   // size cap
                val dur = DUR_MEMO[f] ?: run {
                    // Duration from the container header, memoized per file; 1500 ms if it cannot be read.
                    val d = try {
                        val x = android.media.MediaExtractor(); x.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                        // KEY_DURATION is in microseconds; 1,250,000 becomes 1250 ms.
                        val r = x.getTrackFormat(0).getLong(android.media.MediaFormat.KEY_DURATION) / 1000; x.release(); r
                    } catch (e: Exception) { 1500L }
                    DUR_MEMO[f] = d; d
                }
                val sid = sp.load(fd, 1); fd.close()
                durs[sid] = dur
                if (isFirst(f)) {
                    firstIds.add(sid)
                    // The load-complete callback can run before firstIds holds this id, so
                    // readiness is checked here as well.
                    if (ready.contains(sid) && firstReadyMs < 0) firstReadyMs = SystemClock.uptimeMillis() - t0   // already loaded
                }
                ids.getOrPut(name) { java.util.Collections.synchronizedList(ArrayList()) }.add(sid)
            } catch (e: Exception) {}
            // True even when the load threw, so a failed file still counts and still gets the
            // pacing pause.
            return true
        }

        /** Lazily loads all variants of one sound name on a background daemon thread, once per name. */
        fun want(name: String) {
            // After a complete pass every file is already queued, so no extra thread is started.
            if (released || complete || !wanted.add(name)) return
            Thread({
                // Background priority so loading does not compete with playback.
                try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) } catch (e: Exception) {}
                val files = try { ctx.assets.list("sfx") ?: arrayOf() } catch (e: Exception) { arrayOf<String>() }
                files.forEach { f -> if (f.endsWith(".ogg") && !f.startsWith("amb_") && f.removeSuffix(".ogg").substringBeforeLast('_') == name) loadOne(f) }
            }, "sfx-want").apply { isDaemon = true }.start()
        }

        // Last picked variant of each name, so the next pick can choose another one.
        private val last = java.util.concurrent.ConcurrentHashMap<String, Int>()
        private val h = android.os.Handler(android.os.Looper.getMainLooper())
        private val lastByName = java.util.concurrent.ConcurrentHashMap<String, Long>()
        @Volatile private var t0 = 0L
        @Volatile private var lastAt = 0L              // per-pool pacing state passed to slot()
        @Volatile private var queued = 0
        // Last non-game effect stream, its volume and expected end, used by mustCut.
        @Volatile private var fxStream = 0
        @Volatile private var lastStream = 0  // stream id from the last playNow()
        @Volatile private var lastGameStream = 0  // stream of the last game sound
        @Volatile private var fxVol = 0.8f
        @Volatile private var fxEnd = 0L
        @Volatile
        var lastMs = 0L
            private set

        // Not synchronized, so a caller is never blocked by a preload holding the lock.
        fun play(name: String, vol: Float = 0.8f): Boolean {
            // LtUserIntent decides whether the effect may play; a refusal counts as handled.
            if (!LtUserIntent.mayPlay(name)) return true
            if (LtFair.isGameSound(name)) {
                // A new game sound stops the previous game sound and plays at once.
                val prev = lastGameStream
                if (prev != 0) try { sp.stop(prev) } catch (e: Exception) {}
                val ok = playNow(name, vol)
                // Stays 0 when play failed, so the next game sound has nothing to stop.
                lastGameStream = lastStream
                return ok
            }
            val now = android.os.SystemClock.uptimeMillis()
            val fam = family(name)
            val s = slot(now, lastAt, queued, maxOf(lastByName[name] ?: 0L, lastByName[fam] ?: 0L))
            when (s) {
                Slot.DROP -> { LtFxLog.add("drop $name: cooldown/repeat"); return true }
                Slot.QUEUE -> {
                    // Queued effects are spaced 600 ms apart from the last scheduled slot, not
                    // from now, so three quick QUEUE results land at +600, +1200 and +1800 ms;
                    // postAtTime uses the same uptime clock as the stamp.
                    queued++; val at = lastAt + 600; lastAt = at; lastByName[name] = at; lastByName[fam] = at
                    h.postAtTime({ queued--; playNow(name, vol) }, at); return true
                }
                Slot.NOW -> { lastAt = now; lastByName[name] = now; lastByName[fam] = now }
            }
            return playNow(name, vol)
        }

        private fun playNow(name: String, vol: Float): Boolean {
            // The first request for an unloaded name returns false and only starts loading it.
            val allAll = ids[name] ?: run { want(name); return false }   // not loaded yet - request it for next time
            // A clip is played only once it has reported a completed load.
            val all = allAll.filter { ready.contains(it) }
            if (all.isEmpty()) { want(name); return false }
            // With several variants, avoid repeating the one picked last for this name.
            val set = if (all.size > 1) all.filter { it != last[name] } else all
            val sid = set[Random.nextInt(set.size)]
            last[name] = sid
            lastMs = durs[sid] ?: 1500L
            val now = android.os.SystemClock.uptimeMillis()
            // playNow overwrites fxStream and fxVol below, so the previous stream must be read
            // first.
            val pty = fxStream; val pvol = fxVol   // refs BEFORE play()
            // A new non-game effect fades out the previous effect when mustCut says so; game sounds never cut here.
            if (!LtFair.isGameSound(name) && pty != 0 && mustCut(now, fxEnd)) {
                fade(pty, pvol); LtFxLog.add("cut previous effect (${fxEnd - now} ms left)")
            }
            lastStream = sp.play(sid, vol, vol, 1, 0, 1f).also { LtFxLog.add("play $name -> SoundPool stream=$it") }
            if (lastStream != 0) markPlayed(name)   // only effects that actually started count
            // fxEnd is the expected end of this effect, based on its duration or the 1500 ms
            // fallback.
            if (!LtFair.isGameSound(name) && lastStream != 0) { fxStream = lastStream; fxVol = vol; fxEnd = now + lastMs }
            return lastStream != 0
        }

        // ~120 ms fade-out: two volume steps, then stop.
        private fun fade(str: Int, vol: Float) {
            val step = 40L
            // Steps fire at 40, 80 and 120 ms; with vol 0.8 the volume drops to about 0.53, then
            // 0.27, then the stream is stopped.
            for (i in 1..3) h.postDelayed({ try { if (i < 3) sp.setVolume(str, vol * (3 - i) / 3f, vol * (3 - i) / 3f) else sp.stop(str) } catch (e: Exception) {} }, i * step)
        }

        // The flag is set before the pool is released, so running loads and waits stop at their
        // next check.
        fun release() { released = true; try { sp.release() } catch (e: Exception) {} }
    }

    enum class Slot { NOW, QUEUE, DROP }

}

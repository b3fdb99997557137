package com.privarix.app.lightning

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import kotlinx.coroutines.delay

/**
 * Silent voice recording — stream mute with a HARD cap: audio is restored within CAP_MS
 * no matter what (crash recovery via SharedPreferences). Mutes MUSIC+SYSTEM+NOTIFICATION;
 * on voice-capable phones only MUSIC is muted.
 */
object LtMute {
    val STREAMS = intArrayOf(AudioManager.STREAM_MUSIC, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_NOTIFICATION)
    fun streamsFor(c: Context): IntArray =
        // Voice-capable (phone) devices: ONLY music is muted; others get the full set.
        if (try { c.getSystemService(TelephonyManager::class.java)?.isVoiceCapable ?: true } catch (_: Exception) { true })
            intArrayOf(AudioManager.STREAM_MUSIC) else STREAMS
    const val CAP_MS = 30_000L          // absolute hard cap
    const val TAIL_MS = 250L            // restore this long after end()
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val lock = Any()
    @Volatile private var appCtx: Context? = null
    private var depth = 0
    private var muted = emptyList<Int>()
    private const val PREF = "lt_mute_pending"
    // Deliberate "keep the beep" mode — never mute; no cap, no recovery.
    @Volatile var keepBeep = false
    @Volatile var lastMuteMs = -1L; private set
    private var ringer = -1   // restore exact ringer mode
    @Volatile private var restoredAt = 0L   // System.currentTimeMillis() of the LAST successful restore

    val active: Boolean get() = synchronized(lock) { muted.isNotEmpty() }

    fun begin(c0: Context, skipMusic: Boolean = false) {   // skipMusic: keep playback untouched
        // This returns before depth is counted, so a matching end() finds depth 0 and does
        // nothing.
        if (keepBeep) return
        val c = c0.applicationContext
        appCtx = c
        val am = c.getSystemService(AudioManager::class.java) ?: return
        synchronized(lock) {
            // a new begin() cancels any pending trailing restore from the previous end()
            main.removeCallbacks(endRun)
            depth++
            if (depth > 1) return            // already muted by an earlier begin
            // This is reached after end() reset depth but before the trailing restore ran.
            // Cancelling that restore keeps the earlier mute, and the cap timer from that mute
            // keeps running.
            if (muted.isNotEmpty()) return   // already muted from a fresh begin
            val tMute = System.nanoTime()
            // Ringer mode is read before any stream is muted so fixRinger can put back the user's
            // setting.
            ringer = try { am.ringerMode } catch (_: Exception) { -1 }
            val now = ArrayList<Int>()
            for (st in streamsFor(c)) {
                try {
                    if (am.isStreamMute(st)) continue   // left untouched
                    if (skipMusic && st == AudioManager.STREAM_MUSIC) continue
                    am.adjustStreamVolume(st, AudioManager.ADJUST_MUTE, 0)
                    // muting notifications can flip the ringer mode; undo it right away.
                    if (st == AudioManager.STREAM_NOTIFICATION && ringer >= 0 && am.ringerMode != ringer) {
                        am.adjustStreamVolume(st, AudioManager.ADJUST_UNMUTE, 0); fixRinger(am)
                    } else now.add(st)   // track ONLY what was actually muted (not prior-muted / overcorrected)
                } catch (_: Exception) {}
            }
            muted = now
            // The persisted list lets recover() unmute after a crash. If nothing was muted, an
            // empty string is stored, and recover() parses that to no streams.
            try { c.getSharedPreferences("fmd_mute", Context.MODE_PRIVATE).edit()
                .putString(PREF, now.joinToString(",")).apply() } catch (_: Exception) {}
            lastMuteMs = (System.nanoTime() - tMute) / 1_000_000
            // The cap fires after CAP_MS even while begins are still open, clearing depth and
            // unmuting.
            main.removeCallbacks(capRun); main.postDelayed(capRun, CAP_MS)   // hard cap
        }
    }

    fun end() {
        synchronized(lock) {
            if (depth == 0) return        // nothing begun: nothing to restore
            // One end() closes every nested begin, not just the latest.
            depth = 0
        }
        main.removeCallbacks(endRun)
        main.postDelayed(endRun, TAIL_MS)   // batched trailing edge
    }

    private val capRun = Runnable { appCtx?.let { restoreNow(it, "cap") } }
    private val endRun = Runnable { appCtx?.let { restoreNow(it, "end") } }

    fun restoreNow(c0: Context, why: String = "") {
        val c = c0.applicationContext
        val am = c.getSystemService(AudioManager::class.java) ?: return
        val list: List<Int> = synchronized(lock) {
            // The list is taken and cleared under the lock and unmuted outside it, so a second
            // restore finds nothing to undo.
            val l = muted; muted = emptyList(); depth = 0
            main.removeCallbacks(capRun); main.removeCallbacks(endRun)
            l
        }
        for (st in list) try { am.adjustStreamVolume(st, AudioManager.ADJUST_UNMUTE, 0) } catch (_: Exception) {}
        fixRinger(am)
        if (list.isNotEmpty()) restoredAt = System.currentTimeMillis()
        if (list.isNotEmpty()) LtUsage.add("mute", "streams $list restored ($why)")
        try { c.getSharedPreferences("fmd_mute", Context.MODE_PRIVATE).edit().remove(PREF).apply() } catch (_: Exception) {}
    }

    private fun fixRinger(am: AudioManager) { val r = ringer; if (r >= 0) try { if (am.ringerMode != r) am.ringerMode = r } catch (_: Exception) {} }

    /** Restores streams left muted by a crash. */
    fun recover(c: Context) {
        val p = try { c.getSharedPreferences("fmd_mute", Context.MODE_PRIVATE).getString(PREF, null) } catch (_: Exception) { null } ?: return
        val am = c.getSystemService(AudioManager::class.java) ?: return
        // Only the persisted stream list is unmuted; ringer mode and in-memory state are left as
        // they are.
        p.split(',').mapNotNull { it.trim().toIntOrNull() }.forEach { try { am.adjustStreamVolume(it, AudioManager.ADJUST_UNMUTE, 0) } catch (_: Exception) {} }
        try { c.getSharedPreferences("fmd_mute", Context.MODE_PRIVATE).edit().remove(PREF).apply() } catch (_: Exception) {}
    }

    /** Wait (bounded) until streams are restored. */
    suspend fun awaitRestored(maxMs: Long = 800) {
        val t0 = System.currentTimeMillis()
        // This polls every 20 ms and returns silently on timeout, so the caller cannot tell
        // whether the streams were restored.
        while (active && System.currentTimeMillis() - t0 < maxMs) delay(20)
    }
}

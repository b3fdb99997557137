package com.privarix.app.lightning.live

/**
 * Tracks mic capture + gate state for the FIRST live turn (first maxSec seconds, 30 by default).
 * finish() returns a compact diagnostic line showing whether speech was sent or was gated/dropped.
 */
class LiveFirstTurn(private val maxSec: Int = 30) {
    private var t0 = 0L
    private var started = false
    @Volatile var done = false
        private set

    private val voiced = IntArray(maxSec)
    private val sent = IntArray(maxSec)
    private val masked = IntArray(maxSec)
    private val kept = IntArray(maxSec)

    var bytesSent: Long = 0
        private set

    fun start(now: Long) {
        t0 = now
        started = true
        done = false
        bytesSent = 0L
        voiced.fill(0); sent.fill(0); masked.fill(0); kept.fill(0)
    }

    /**
     * Gives -1 before start() or once outside the first maxSec seconds, so late blocks are ignored
     * rather than overflowing the arrays; with the default, 2500 ms after t0 maps to s2 and 30000
     * ms gives -1.
     */
    private fun sec(now: Long): Int =
        if (!started) -1 else ((now - t0) / 1000L).toInt().takeIf { it in 0 until maxSec } ?: -1

    /** Each audio frame, with its voice-activity verdict. */
    fun frame(now: Long, isVoice: Boolean) {
        if (done || !isVoice) return
        val s = sec(now)
        if (s >= 0) voiced[s]++
    }

    /** Per block: sent?, masked?, buffered-for-later? */
    fun block(now: Long, wasSent: Boolean, wasMasked: Boolean, bytes: Int, keptForLater: Boolean = false) {
        if (done) return
        val s = sec(now)
        if (s < 0) return
        when {
            // A kept block counts only as kept, even if also flagged sent, and its bytes are not
            // added; masking is counted independently.
            keptForLater -> kept[s]++
            wasSent -> { sent[s]++; bytesSent += bytes }
        }
        if (wasMasked) masked[s]++
    }

    /** Compact line of per-second activity, or "no mic blocks" if nothing was captured. */
    fun finish(): String {
        // Set first so any later frame() or block() calls leave the report unchanged.
        done = true
        val last = (0 until maxSec).lastOrNull {
            voiced[it] + sent[it] + masked[it] + kept[it] > 0
        } ?: return "no mic blocks"
        val sb = StringBuilder()
        for (i in 0..last) {
            if (sb.isNotEmpty()) sb.append(" | ")
            sb.append("s").append(i).append(" v").append(voiced[i]).append(" sent").append(sent[i])
            if (masked[i] > 0) sb.append(" mask").append(masked[i])
            if (kept[i] > 0) sb.append(" kept").append(kept[i])
        }
        // "voiced but not sent" = seconds where speech was heard locally (>=5
        // voiced frames) yet nothing was sent or kept.
        val silentVoiced = (0..last).count { voiced[it] >= 5 && sent[it] == 0 && kept[it] == 0 }
        // Integer division: 1500 bytes reports as 1 KB.
        sb.append("; ").append(bytesSent / 1024).append(" KB sent; voiced s=")
            .append((0..last).count { voiced[it] >= 5 })
            .append(", voiced s not sent=").append(silentVoiced)
        return sb.toString()
    }
}

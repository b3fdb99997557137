package com.privarix.app.lightning.live

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/** PCM playback helpers: write-gap tracking, jitter buffering, byte joining and gain ramps. */
object LtVoicePcm {

    /** A write idle gap above 40 ms counts as a stall. */
    fun gapCounts(ms: Long) = ms > 40L

    /**
     * Delta PCM writer state. enqueue/flush interrupt + reopen; turnDone ends;
     * between turns the gap is expected -> not a stall.
     */
    class Gaps {
        @Volatile var lastWriteAt = 0L
            private set
        @Volatile private var open = false
        @Volatile private var turnEnded = false

        fun enqueue() { turnEnded = false }
        fun flush() { lastWriteAt = 0; open = false }
        fun turnDone() { turnEnded = true }
        fun wrote(now: Long) { lastWriteAt = now }

        /** Call at the top of a delta before writing. Opens a gap if needed. */
        fun idle() {
            // Pause between turns clears state so it never counts as a stall.
            if (turnEnded) { lastWriteAt = 0; open = false; return }
            if (lastWriteAt > 0) open = true
        }

        /** Returns gap ms if this write resumes an open gap, else -1. Closes it. */
        fun resumed(now: Long): Long {
            if (!open) return -1
            open = false
            val last = lastWriteAt
            // No earlier write (0) or a gap of 40 ms or less gives -1.
            return if (last > 0 && gapCounts(now - last)) now - last else -1L
        }
    }

    /** Odd-byte joiner: carries a trailing byte across deltas so output stays 16-bit aligned. */
    class PcmJoin {
        private var carry = -1
        fun reset() { carry = -1 }
        fun feed(b: ByteArray): ByteArray {
            // Example: carry held, 4-byte chunk gives total 5, so the carry plus 3 bytes go out
            // and the 4th byte becomes the new carry.
            val total = b.size + (if (carry >= 0) 1 else 0)
            val even = total - (total % 2)
            var out = ByteArray(even)
            var o = 0
            if (carry >= 0) {
                if (out.isNotEmpty()) out[o++] = carry.toByte()
            }
            System.arraycopy(b, 0, out, o, even - o)
            // stash the last byte if this chunk is odd-length
            carry = if (total % 2 == 1) {
                val idx = even - o // index of first byte NOT in out
                // An empty chunk with a carry held gives empty output and keeps the existing
                // carry.
                if (idx < b.size) (b[idx].toInt() and 0xFF) else carry
            } else -1
            return out
        }
        fun pending() = carry >= 0
    }

    /** Click-free gain ramp steps from `from` to `to`. */
    object Ramp {
        const val STEP_MS = 5
        const val DUCK_MS = 30
        const val MIN_DUCK = 0.5f

        fun steps(from: Float, to: Float, ms: Int = DUCK_MS): FloatArray {
            // Example: 30 ms gives 6 steps. The first step is already past `from` and the last
            // equals `to`.
            val n = maxOf(1, ms / STEP_MS)
            return FloatArray(n) { from + (to - from) * (it + 1) / n }
        }

        /** Player duck gain, floored so TTS never fully silences. */
        fun duckLevel(want: Float) = want.coerceIn(MIN_DUCK, 1f)
    }

    /**
     * Adaptive jitter. First audio stays fast once the opening cushion is in;
     * refills still get a small reserve instead of re-running cold-start wait.
     */
    object Jitter {
        const val PREBUFFER_MS = 160L
        const val PREBUFFER_MIN_MS = 120L
        const val PREBUFFER_MAX_MS = 200L
        const val REFILL_EXTRA_MS = 80L
        const val MAX_WAIT_MS = 280L
        const val GAP_RAISE_MS = 40L
        const val FIRST_MAX_WAIT_MS = 180L
        const val FIRST_MS = 100L

        @Volatile var targetMs = PREBUFFER_MS
        @Volatile var firstFast = true

        /**
         * Underruns and healthy runs keep the target within 120..200 ms: +40 per underrun, -10 per
         * healthy report.
         */
        fun onUnderrun() { targetMs = (targetMs + 40).coerceAtMost(PREBUFFER_MAX_MS) }
        fun onHealthy() { targetMs = (targetMs - 10).coerceAtLeast(PREBUFFER_MIN_MS) }

        fun ready(
            queuedMs: Long,
            waitedMs: Long,
            refill: Boolean = false
        ): Boolean {
            // Cold start takes at most 100 ms of audio (less if the target is lower) and stops
            // waiting after 180 ms.
            if (!refill && firstFast) {
                val fastTarget = minOf(targetMs, FIRST_MS)
                return queuedMs >= fastTarget || waitedMs >= FIRST_MAX_WAIT_MS
            }
            // Example: target 160 makes a refill need 240 ms queued or 360 ms waited.
            val extra = if (refill) REFILL_EXTRA_MS else 0L
            val goal = targetMs + extra
            val maxWait = MAX_WAIT_MS + extra
            return queuedMs >= goal || waitedMs >= maxWait
        }

        /** Bump target after a stream stall so the next pkt lands smoothly. */
        fun onGap(ms: Long) { if (ms > 100L) targetMs = (targetMs + 40).coerceAtMost(PREBUFFER_MAX_MS) }

        /** Larger than device min buffer for safe margin, EVEN length for 16-bit frames. */
        fun bufferBytes(minBuf: Int, rate: Int): Int {
            // 300 ms at 2 bytes per frame, e.g. rate 16000 gives 9600.
            val byRate = rate * 2 * 3 / 10
            val want = maxOf(minBuf * 4, byRate)
            return want - (want % 2)
        }
    }
}

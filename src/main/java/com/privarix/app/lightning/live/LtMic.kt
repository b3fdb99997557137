package com.privarix.app.lightning.live

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

object LtMic {
    // Mic level analysis, barge-in detection and the input guard.
    const val FRAME_MS = 20
    const val WINDOW = 13               // ~260 ms barge-in detection window (frames)
    const val NEED = 11                 // voiced frames inside WINDOW to cut the reader
    const val TAIL_FRAMES = 4
    const val SETTLE = 5                // speaking frames ignored at onset
    const val VERIFY_FRAMES = 15        // ~300 ms of voice votes after the settle frames
    const val VERIFY_MIN_DB = -50.0
    const val VERIFY_NEED = 3           // voiced frames within VERIFY_FRAMES to trust the cut
    const val CONFIRM_MS = 1200L
    const val HELD_CONFIRM_MS = 2500L   // grace in held mode
    const val MASK_MAX_MS = 45_000L     // the mask is released after this
    const val MARGIN_DB = 13.5          // threshold above the echo rail
    const val ECHO_CAP_DB = -45.0
    const val NOISE_MARGIN_DB = 15.0
    const val ABS_MIN_DB = -40.0
    const val DUCK_RAMP_MS = 20
    const val SOFT_DUCK_DB = -15.0
    /**
     * -15 dB is a linear gain of about 0.178.
     */
    val SOFT_GAIN = 10.0.pow(SOFT_DUCK_DB / 20.0).toFloat()
    const val SOFT_MIN_DB = -48.0       // SoftCheck threshold floor
    // SoftCheck: frame budget (~600 ms), voiced frames needed and settle frames.
    const val SOFT_FRAMES = 30
    const val SOFT_NEED = 6
    const val SOFT_SKIP = 1
    // GateCap: window size, held frames to open and quiet frames to close.
    const val CAP_WINDOW = 15
    const val CAP_NEED = 11
    const val CAP_QUIET = 15
    // Peak ceiling for the input guard.
    const val LIMIT = 29000

    /** Adaptive barge-in detector. While the reader speaks alone it only lowers the echo rail;
     *  while quiet it tracks the noise floor and resets the rail; while speaking it counts voiced
     *  frames in a sliding window and reports a barge-in once enough of them are voiced. */
    class BargeIn {
        var noise = -70.0
            private set
        // Sliding window of voiced flags; count is the number of true entries.
        private val win = BooleanArray(WINDOW)
        private var pos = 0
        private var count = 0
        // Consecutive voiced frames.
        var run = 0
            private set
        private var frames = 0
        private var speakingFrames = 0
        // Lower bound for the echo rail on idle frames, raised by learnFalseStop.
        var onsetFloor = -120.0
            private set
        var echo = -60.0
            private set
        // Running sum and count of voiced frame levels
        private var voicedSum = 0.0
        private var voicedN = 0

        /** Mean level of voiced frames; before any, the threshold above the echo rail. */
        val voicedAvg: Double get() = if (voicedN == 0) max(echo + MARGIN_DB, -40.0) else voicedSum / voicedN

        fun reset() {
            // noise, echo and onsetFloor are left untouched.
            win.fill(false); pos = 0; count = 0; run = 0; speakingFrames = 0; voicedSum = 0.0; voicedN = 0
        }

        /**
         * Feed one mic frame; true when it looks like the user is talking over the reader.
         * [readerOnly] with [speaking]: only the echo rail is lowered (when [echoKnown]) and the frame
         * counts as unvoiced. Idle frames adapt the noise floor and reset the window. Speaking frames
         * are voiced above the echo, noise and absolute thresholds once past SETTLE.
         */
        fun feed(db: Double, speaking: Boolean, readerOnly: Boolean = false, echoKnown: Boolean = false): Boolean {
            frames++
            if (readerOnly && speaking) {
                if (echoKnown && db < echo)
                    // The rail only moves down here, by 3% per frame, and never below the noise
                    // floor or -60 dB.
                    echo = max(echo * 0.97 + db * 0.03, max(noise, -60.0))
                // Reader-only frames still count toward SETTLE and advance the window as unvoiced,
                // so older voiced frames age out.
                speakingFrames++
                if (win[pos]) count--
                win[pos] = false; pos = (pos + 1) % WINDOW
                run = 0
                return false
            }
            if (!speaking) {
                if (db < noise) noise = noise * 0.7 + db * 0.3          // fast downward, slow upward adaptation
                else noise = noise * 0.995 + db * 0.005
                echo = max(noise, max(-60.0, onsetFloor))            // echo rail follows the noise floor
                speakingFrames = 0
                // Only the window state is cleared; noise, echo and onsetFloor carry over.
                if (count > 0 || run > 0) reset()
                return false
            }
            speakingFrames++
            val isVoice = db > max(echo + MARGIN_DB, max(noise + NOISE_MARGIN_DB, ABS_MIN_DB))
                    // The first SETTLE speaking frames never count as voiced.
                    && speakingFrames > SETTLE
            if (!isVoice) {
                // Unvoiced frames pull the echo rail down, or up while the echo is not known.
                if (db <= echo) echo = echo * 0.97 + 0.03 * db
                else if (!echoKnown) echo = echo * 0.9 + 0.1 * db
            }
            // The outgoing entry is removed before the new one is written, so count always equals
            // the number of true entries.
            if (win[pos]) count--
            win[pos] = isVoice; if (isVoice) count++
            pos = (pos + 1) % WINDOW
            run = if (isVoice) run + 1 else 0
            if (isVoice) { voicedSum += db; voicedN++ }
            // A cut needs the current frame voiced plus NEED of the last WINDOW frames voiced.
            // With SETTLE, the earliest cut is on the 16th speaking frame, about 320 ms.
            return isVoice && count >= NEED
        }

        /** An accepted cut turned out false: clear the window and lift the echo rail toward
         *  [levelDb] - MARGIN_DB + 2 (capped at ECHO_CAP_DB); onsetFloor keeps it over idle frames. */
        fun learnFalseStop(levelDb: Double) {
            reset()
            // For example, levelDb -40 lifts the rail to -51.5 dB. Any level at or above -33.5 dB
            // lands on the -45 cap.
            echo = min(max(echo, levelDb - MARGIN_DB + 2.0), ECHO_CAP_DB)
            // onsetFloor only rises until newSession().
            onsetFloor = max(onsetFloor, echo)
        }

        /** Fresh mic stream: reset all cross-session state. */
        fun newSession() {
            // The noise floor is kept across sessions.
            reset(); onsetFloor = -120.0; echo = -60.0
        }
    }

    /** Confirms a barge-in by plain voice level over the noise floor. After 4 settle frames it
     *  returns true once VERIFY_NEED frames are voiced, false when the frame budget runs out,
     *  and null while undecided. Reader-only frames never vote. */
    class BargeVerify(private val noise: Double) {
        var voiced = 0
            private set
        private var frames = 0

        fun feed(db: Double, readerOnly: Boolean = false): Boolean? {
            frames++
            if (frames <= 4) return null                                 // 80 ms settling
            if (!readerOnly && db > max(noise + 15.0, VERIFY_MIN_DB)) voiced++
            if (voiced >= VERIFY_NEED) return true
            // The check decides by frame 19 (380 ms) at the latest, counting the 4 settle frames.
            if (frames >= 4 + VERIFY_FRAMES) return false
            return null
        }

        val elapsedMs: Int get() = frames * FRAME_MS
    }

    /** Soft-answer check: true once SOFT_NEED frames exceed the threshold, false after
     *  SOFT_FRAMES frames, null while undecided. Reader-only frames never vote. */
    class SoftCheck(private val noise: Double) {
        var voiced = 0
            private set
        private var frames = 0
        val threshold get() = max(noise + NOISE_MARGIN_DB, SOFT_MIN_DB)

        fun feed(db: Double, readerOnly: Boolean = false): Boolean? {
            frames++
            if (frames <= SOFT_SKIP) return null                       // 20 ms settling
            if (!readerOnly && db > threshold) voiced++
            if (voiced >= SOFT_NEED) return true
            // The settle frame counts toward SOFT_FRAMES, so only 29 frames vote.
            if (frames >= SOFT_FRAMES) return false
            return null
        }

        val elapsedMs: Int get() = frames * FRAME_MS
    }

    /** Opens when CAP_NEED of the last CAP_WINDOW frames were gated and loud; closes after
     *  CAP_QUIET frames in a row that are not loud. [opened] counts openings in the session. */
    class GateCap {
        private var count = 0
        private var pos = 0
        private val win = BooleanArray(CAP_WINDOW)
        var open = false
            private set
        private var quiet = 0
        var opened = 0
            private set

        /** @return the gate's open state after this frame (always false while not speaking). */
        fun feed(db: Double, speaking: Boolean, gated: Boolean, b: BargeIn): Boolean {
            if (!speaking) { reset(); return false }
            // This uses the same thresholds as BargeIn voicing, but without SETTLE.
            val loud = db > max(b.echo + MARGIN_DB, max(b.noise + NOISE_MARGIN_DB, ABS_MIN_DB))
            val isVoice = gated && loud
            if (win[pos]) count--
            win[pos] = isVoice; if (isVoice) count++
            pos = (pos + 1) % CAP_WINDOW
            if (!open && count >= CAP_NEED) { open = true; opened++ }
            if (open) {
                // Only loudness keeps the gate open; the gated flag matters only for opening.
                quiet = if (loud) 0 else quiet + 1
                // The window is emptied, so reopening needs CAP_NEED fresh frames.
                if (quiet >= CAP_QUIET) { open = false; quiet = 0; win.fill(false); count = 0 }
            }
            return open
        }

        fun reset() { win.fill(false); pos = 0; count = 0; quiet = 0; open = false }
        fun newSession() { reset(); opened = 0 }
    }

    /** Masks while [want] holds, but releases for good once the mask has been wanted longer
     *  than MASK_MAX_MS; [tripped] records that release. Dropping [want] resets it. */
    class MaskGate {
        private var since = -1L
        private var released = false
        @Volatile var tripped = false

        fun mask(want: Boolean, now: Long): Boolean {
            if (!want) { since = -1L; released = false; return false }
            if (since < 0L) since = now
            // Once released, the gate stays released until want drops. tripped is never cleared
            // here.
            if (!released && now - since > MASK_MAX_MS) { released = true; tripped = true }
            return !released
        }
    }

    class Guard {
        var gain = 1.0
            internal set
    }

    /**
     * This is the same test BargeVerify uses for a voiced frame.
     */
    fun isVoice(db: Double, noise: Double) = db > max(noise + 15.0, VERIFY_MIN_DB)

    /** Held mode gives up after HELD_CONFIRM_MS without a voiced run, or after twice that anyway. */
    fun heldGiveUp(waitedMs: Long, voicedRun: Int) =
        (waitedMs >= HELD_CONFIRM_MS && voicedRun == 0) || waitedMs >= HELD_CONFIRM_MS * 2

    fun level(b: ByteArray, n: Int): Double {
        var s = 0.0; val n2 = n / 2; if (n2 == 0) return -120.0
        // Samples are 16-bit little-endian. n is a byte count, and an odd last byte is ignored.
        for (i in 0 until n2) { val v = ((b[2 * i].toInt() and 0xFF) or (b[2 * i + 1].toInt() shl 8)).toShort().toDouble(); s += v * v }
        // Anything below one LSB of RMS counts as silence.
        val r = sqrt(s / n2); return if (r < 1.0) -120.0 else 20 * log10(r / 32768.0)
    }

    /** Input limiter: drops the gain at once so the frame peak stays under LIMIT, recovers by 2%
     *  per frame, and scales the samples in place while the gain is below unity. */
    fun guard(b: ByteArray, n: Int, g: Guard) {
        val n2 = n / 2
        var peak = 0
        for (i in 0 until n2) {
            val v = abs(((b[2 * i].toInt() and 0xFF) or (b[2 * i + 1].toInt() shl 8)).toShort().toInt())
            if (v > peak) peak = v
        }
        // For example, a full-scale peak of 32767 sets gain to about 0.885, which takes 7 frames
        // of 2% growth to return to 1.0.
        g.gain = if (peak * g.gain > LIMIT) LIMIT.toDouble() / peak else minOf(1.0, g.gain * 1.02)
        // Near unity the bytes are left untouched.
        if (g.gain >= 0.999) return
        for (i in 0 until n2) {
            val v = ((b[2 * i].toInt() and 0xFF) or (b[2 * i + 1].toInt() shl 8)).toShort().toInt()
            val s = (v * g.gain).toInt().coerceIn(-32768, 32767)
            // Samples are written back in the same little-endian layout.
            b[2 * i] = (s and 0xFF).toByte(); b[2 * i + 1] = ((s shr 8) and 0xFF).toByte()
        }
    }
}

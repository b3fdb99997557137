package com.privarix.app.lightning.live

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

/**
 * Cancels Live's own playback (voice and FX tracks) from the mic: each mic
 * frame is paired with the mix that was playing at the same time, which is
 * fed to [ReaderAec.Chain] as the reference.
 */
class SelfAec(private val outRate: Int = 24000) {

    val voice = PlayRef()
    val fx = PlayRef()

    // the played reference mix, indexed by mic sample
    private val ring = MicRing()
    private val chain = ReaderAec.Chain(ring)

    // per-track read pointers, in playback samples
    private val fv = HeadFollow(outRate / 16000.0)
    private val ff = HeadFollow(outRate / 16000.0)

    /**
     * 640 samples is 40 ms at 16 kHz; n must not exceed 640.
     */
    private val ref = DoubleArray(640)
    // the unprocessed mic frame, restored when the canceller's output isn't used
    private val keep = ShortArray(640)
    val gate = Gate()
    private var clipUntil = Long.MIN_VALUE / 2

    var clips = 0; private set
    var frames = 0L; private set
    var held = 0L; private set
    var kept = 0L; private set
    private var mic = 0L
    var refMs = 0L; private set

    val delayMs: Int get() = chain.delayMs
    val erleDb: Double get() = chain.erleDb
    val lastIn: Double get() = chain.lastIn
    val lastOut: Double get() = chain.lastOut
    val lastRef: Double get() = chain.lastRef
    val lastActive: Boolean get() = chain.lastActive

    fun echoOnly(): Boolean =
        gate.echoOnly(chain.lastActive, chain.lastIn, chain.lastOut, chain.lastRef, erleForGate, delayMs)

    val clipping get() = mic < clipUntil

    // while the mic was recently clipping, the ERLE handed to the gate is capped
    val erleForGate: Double get() = erleDb.coerceAtMost(if (clipping) CLIP_ERLE_DB else Double.POSITIVE_INFINITY)

    fun erleAndReset(): Double = chain.erleAndReset()

    /**
     * Cancels [n] samples of [frame] in place. Returns whether the canceller
     * ran on this frame; if its output is louder than the input, or the gate
     * isn't trusted yet, the original mic frame is put back.
     */
    fun process(frame: ShortArray, n: Int, vHead: Long, vPlaying: Boolean, vVol: Float, fHead: Long, fPlaying: Boolean): Boolean {
        val r = outRate / 16000.0
        val sv = fv.next(vHead, vPlaying, n)
        val sf = ff.next(fHead, fPlaying, n)
        var any = false
        for (i in 0 until n) {
            var x = 0.0
            if (sv != null) x += voice.sample(sv + i * r) * vVol
            if (sf != null) x += fx.sample(sf + i * r)
            ref[i] = x
            if (x != 0.0) any = true
        }
        ring.put(mic, ref, n)
        mic += n
        if (any) refMs += n / 16
        // The raw frame is saved before the canceller overwrites it in place.
        System.arraycopy(frame, 0, keep, 0, n)
        var clip = 0
        for (i in 0 until n) {
            if (frame[i] >= CLIP || frame[i] <= -CLIP) clip++
        }
        // Two or more near-full-scale samples mark clipping for the next 16000 mic samples, which
        // is 1 s at 16 kHz.
        if (clip >= 2) {
            clipUntil = mic + 16000L
            clips++
        }
        val on = chain.process(frame, n, mic / 16)
        if (on) {
            frames++
            if (chain.lastOut > chain.lastIn + 0.5) {
                System.arraycopy(keep, 0, frame, 0, n)
                kept++
            } else if (!gate.trusted) {
                System.arraycopy(keep, 0, frame, 0, n)
                held++
            }
        }
        return on
    }

    /**
     * Decides whether a frame is echo only: learns the echo path gain from
     * frames the canceller clearly cancelled and compares the output against
     * the level expected from the recent reference.
     */
    class Gate {
        var gain = 0.0; private set
        var learned = 0; private set
        var lastErl = 0.0; private set
        var lastExpect = -120.0; private set
        var lastRefEff = -120.0; private set
        var skipped = 0; private set
        var trusted = false; private set
        private var erlN = 0
        private var erlSum = 0.0
        private var hp = 0
        // recent reference levels, one per frame
        private val hist = DoubleArray(64) { -120.0 }

        fun echoOnly(active: Boolean, inDb: Double, outDb: Double, refNow: Double, erle: Double, delayMs: Int = -1): Boolean {
            hist[hp] = if (active) refNow else -120.0
            hp = (hp + 1) % hist.size
            var d = delayMs
            if (d < 0) d = UNKNOWN_DELAY_MS
            d += HOLD_MS
            val w = d / 20
            // loudest reference within the delay window
            var refDb = -120.0
            // One history slot per call, and w = d / 20, so each call is taken as 20 ms. With an
            // unknown delay, 600 + 300 = 900 ms gives w = 45; w is capped at 64 slots.
            for (k in 1..w.coerceIn(1, hist.size)) {
                refDb = max(refDb, hist[(hp - k + hist.size) % hist.size])
            }
            lastRefEff = refDb
            // A reference too quiet to judge drops trust and skips learning.
            if (refDb < MIN_REF_DB) {
                trusted = false
                return false
            }
            lastErl = inDb - refDb
            // Gain is learned only from frames where the canceller removed at least 6 dB and the
            // input was above -65 dB.
            if (inDb - outDb >= CANCELLED_DB && inDb > -65.0) {
                // The first learned frame seeds the gain; after that it is averaged with weight
                // 0.1.
                gain = if (learned == 0) lastErl else gain * 0.9 + lastErl * 0.1
                learned++
            }
            // Expected residual is echo path gain plus reference level minus ERLE; a negative ERLE
            // is treated as 0.
            lastExpect = gain + refDb - max(erle, 0.0)
            // Hysteresis: trust turns on above 8 dB ERLE and stays on until ERLE falls to 4 dB or
            // below; it also needs at least 10 learned frames.
            trusted = learned >= LEARN_N && (if (trusted) erle > TRUST_OFF_DB else erle > TRUST_ON_DB)
            erlSum += lastErl
            erlN++
            val r = trusted && outDb < lastExpect + RES_MARGIN_DB
            if (r) skipped++
            return r
        }

        fun erlAndReset(): Double {
            val r = if (erlN > 0) erlSum / erlN else 0.0
            erlSum = 0.0
            erlN = 0
            return r
        }

        companion object {
            const val CANCELLED_DB = 6.0
            const val HOLD_MS = 300
            const val LEARN_N = 10
            const val MIN_REF_DB = -70.0
            const val PRIOR_DB = 6.0
            const val RES_MARGIN_DB = 10.0
            const val TRUST_OFF_DB = 4.0
            const val TRUST_ON_DB = 8.0
            const val UNKNOWN_DELAY_MS = 600
        }
    }

    class HeadFollow(private val ratio: Double) {
        var pos = -1.0; private set
        var jumps = 0; private set
        // Returns the read position for this frame, or null when the track is
        // idle. While playing, the pointer slews toward the track's head; a
        // large jump snaps it (counted).
        fun next(head: Long, playing: Boolean, n: Int): Double? {
            // While idle, the pointer sits on the head, so playback resumes there without a snap.
            if (!playing) { pos = head.toDouble(); return null }
            // The pointer snaps on first use, or when it has drifted more than JUMP playback
            // samples. After a snap, this frame ends at the head.
            if (pos < 0 || abs(head - (pos + ratio * n)) > JUMP) { pos = head - ratio * n; jumps++ }
            val s = pos
            pos += ratio * n
            // Closes 5% of the remaining gap to the head on each frame.
            pos += (head - pos) * 0.05
            return s
        }
        companion object { const val JUMP = 2400.0 }
    }

    // Reference samples by absolute mic sample index, served to the canceller.
    class MicRing(private val size: Int = 64000) : ReaderAec.Src {
        private var end = 0L
        private val ring = ShortArray(size)
        private var lastLoud = Long.MIN_VALUE / 2

        @Synchronized
        fun put(at: Long, x: DoubleArray, n: Int) {
            for (k in 0 until n) {
                val v = x[k].toInt().coerceIn(-32768, 32767)
                ring[((k + at) % size).toInt()] = v.toShort()
                if (v != 0) lastLoud = k + at
            }
            end = n + at
        }

        @Synchronized
        override fun read(t: Long, out: DoubleArray) {
            for (i in out.indices) {
                val a = i + t
                // Indices that are negative, not yet written, or already overwritten read as
                // silence.
                out[i] = if (a < end && a >= 0L && a > end - size) ring[(a % size).toInt()].toDouble() else 0.0
            }
        }

        /**
         * The reference counts as active for 8000 mic samples (0.5 s) after its last nonzero
         * sample.
         */
        override fun active(t: Long): Boolean = t < lastLoud + 8000
    }

    // Ring of played PCM by absolute sample index, read with linear interpolation.
    class PlayRef(private val size: Int = 720000) {
        @Volatile var end = 0L; private set
        private var start = 0L
        private val ring = ShortArray(size)

        @Synchronized
        fun reset() {
            end = 0L
            start = 0L
        }

        @Synchronized
        fun put(at: Long, pcm: ShortArray, off: Int = 0, n: Int = pcm.size) {
            // Writes older than the ring's window are dropped.
            if (at < end - size) return
            if (at > end) {
                // zero the gap between the old end and the new write
                var i = end
                // At most one ring's worth is zeroed, however large the jump.
                while (i < at && i < end + size) {
                    ring[(i % size).toInt()] = 0
                    i++
                }
            }
            for (k in 0 until n) ring[((k + at) % size).toInt()] = pcm[off + k]
            // end never moves back, so a late earlier write does not shorten the buffer.
            end = max(end, n + at)
        }

        fun putBytes(at: Long, b: ByteArray, off: Int = 0, len: Int = b.size) {
            // An odd trailing byte is ignored.
            val n = len / 2
            val s = ShortArray(n)
            ByteBuffer.wrap(b, off, n * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s)
            put(at, s)
        }

        private fun at(i: Long): Double =
            if (i >= start && i < end && i >= end - size) ring[(i % size).toInt()].toDouble() else 0.0

        @Synchronized
        fun sample(p: Double): Double {
            // For example, p = 10.25 gives 0.75·s[10] + 0.25·s[11].
            val i = floor(p).toLong()
            val f = p - i
            return at(i) * (1 - f) + at(1L + i) * f
        }
    }

    companion object {
        const val CLIP = 32000
        const val CLIP_ERLE_DB = 8.0
    }
}

package com.privarix.app.lightning.live

import java.lang.System.arraycopy
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Echo cancellation of the reader's playback out of the mic stream.
 *
 * Algorithm: a partitioned-block frequency-domain adaptive filter (PBFDAF) with
 * a power-normalised step, a reduced step during double-talk, and a per-bin
 * regulation floor. Plus an envelope-correlation bulk-delay estimator and
 * adaptive shift of the filter so it stays aligned with the reference.
 *
 * The reference is an internal PCM ring the caller fills with the reader audio.
 */
object ReaderAec {

    // P partitions x N-sample blocks.
    const val P = 64
    const val N = 64

    // Echo tail covered by the filter: P blocks of N samples at RATE.
    const val TAIL_MS = 256

    const val RATE = 16000

    /** Reference source, addressed by 16 kHz sample position. */
    interface Src {
        /** Fill [out] with the mono 16 kHz reference samples starting at sample [t]. */
        fun read(t: Long, out: DoubleArray)
        /** Whether reference audio exists around sample [t]. */
        fun active(t: Long): Boolean
    }

    const val CONSTRAIN = 8

    /** A mic chain: the canceller plus its reference. */
    class Chain(src: Src? = null) {
        val ref = ReaderRef()
        private val source: Src = src ?: ref
        private val echoFilter = Pbfdaf()
        private val delayEstimator = DelayEst()
        /** Bulk reference delay in blocks; -1 until the first estimate. */
        private var bulk = -1

        private val refBlock = DoubleArray(N)
        private val micBlock = DoubleArray(N)
        private val outBlock = DoubleArray(N)

        private var eMic = 0.0
        private var eOut = 0.0

        /** ERLE in dB over the blocks with reference since the last call; resets the sums. */
        fun erleAndReset(): Double {
            // Zero when either sum is empty, so a window with no reference reports 0 dB.
            val e = if (eOut > 0 && eMic > 0) db(eMic) - db(eOut) else 0.0
            eMic = 0.0; eOut = 0.0
            return e
        }

        /** Bulk delay in ms, -1 if not yet estimated. */
        val delayMs: Int get() = if (bulk < 0) -1 else bulk * N * 1000 / RATE

        /** Smoothed echo return loss enhancement of the filter in dB. */
        val erleDb: Double get() = echoFilter.conv

        // Diagnostics of the last processed window, for gating + logs.
        var lastIn = -120.0; private set   // mic before cancelling
        var lastOut = -120.0; private set  // mic after cancelling
        var lastRef = -120.0; private set  // reference level
        /** True when the last window had reader audio in the reference. */
        var lastActive = false; private set
        /** Cumulative ms of reference audio processed. */
        var refMs = 0L; private set
        var resets = 0; private set

        /**
         * Cancel the reference out of [frame] in place, one block at a time.
         * Returns true if reader audio was present.
         * [endMs] is the frame's end time in ms.
         */
        fun process(frame: ShortArray, n: Int, endMs: Long): Boolean {
            // Reset first so an early return reports no reader audio.
            lastActive = false; lastRef = -120.0
            // Only cancel when there is reference audio near this frame
            // (looking back 600 ms of samples).
            val t0 = endMs * 16 - n
            // 600 ms is 9600 samples back; active also allows half a second past the reference
            // end.
            if (!source.active(t0 - 600 * 16)) return false
            var pin = 0.0; var pout = 0.0; var pref = 0.0; var cnt = 0
            var any = false
            var o = 0
            // A trailing remainder shorter than N samples is left unchanged.
            while (o + N <= n) {
                var k = 0
                while (k < N) { micBlock[k] = frame[o + k].toDouble(); k++ }
                val t = t0 + o

                // Estimate the delay on the unshifted reference, then re-align
                // the filter when the estimate moves outside the tolerated range.
                source.read(t, refBlock)
                delayEstimator.push(refBlock, micBlock)
                val measured = delayEstimator.delayBlocks
                if (measured >= 0) {
                    // Keeps 8 blocks of headroom before the measured delay so the echo onset stays
                    // inside the filter; measured 20 gives next 12.
                    val next = max(0, measured - CONSTRAIN)
                    val old = max(bulk, 0)
                    // A first estimate of at most 16 blocks, or of 17..42, leaves bulk at 0
                    // without shifting the weights.
                    if (bulk < 0 && next <= CONSTRAIN) {
                        bulk = 0
                    } else if (next < old || next - old > 34) {
                        echoFilter.shift(next - old); bulk = next
                        resets++
                    } else if (bulk < 0) {
                        bulk = 0
                    }
                }
                source.read(t - if (bulk < 0) 0 else bulk * N, refBlock)
                var rsum = 0.0
                var r = 0
                while (r < N) { rsum += refBlock[r] * refBlock[r]; r++ }
                // Before any delay estimate, blocks with a silent reference are passed through
                // untouched.
                if (rsum > 0.0 || bulk >= 0) {
                    echoFilter.process(refBlock, micBlock, outBlock)

                    k = 0
                    while (k < N) {
                        // Truncation toward zero, then clamped to the 16-bit range.
                        frame[o + k] = outBlock[k].toInt().coerceIn(-32768, 32767).toShort(); k++
                    }
                    pin += echoFilter.micPow; pout += echoFilter.outPow
                    pref += rsum / N; cnt++
                    if (rsum > 0.0) {
                        any = true; refMs += 4  // 64 @16k = 4 ms of reference
                        eMic += echoFilter.micPow; eOut += echoFilter.outPow
                    }
                }
                o += N
            }
            if (cnt > 0) {
                lastIn = lvl(pin / cnt); lastOut = lvl(pout / cnt); lastRef = lvl(pref / cnt)
            }
            lastActive = any
            return any
        }

        /** Mean power -> dBFS (full scale 32768). */
        private fun lvl(p: Double): Double = if (p <= 0) -120.0 else 10 * log10(p / (32768.0 * 32768.0))
    }

    /**
     * Decides whether a processed window holds only the reader's echo, learning
     * the mic-to-reference level gain and the smoothed cancellation depth.
     */
    class ReaderGate {
        var conv = 0.0
            private set
        var gain = 0.0
            private set
        var learned = 0
            private set
        var skipped = 0
            private set

        fun readerOnly(active: Boolean, inDb: Double, outDb: Double, refDb: Double, maxTalking: Boolean): Boolean {
            if (!active || refDb < REF_MIN_DB) return false
            val cancelled = inDb - outDb
            // Learn the gain only from loud reference with audible mic.
            if (refDb > LOUD_REF_DB && inDb > -65.0) {
                val g = inDb - refDb
                if (learned == 0) {
                    gain = g
                    learned++
                } else if (g < gain + OUTLIER_DB) {
                    // Once cancellation reaches LEARN_DB the gain tracks twice as fast.
                    val a = if (cancelled >= LEARN_DB) 0.1 else 0.05
                    gain = gain * (1 - a) + g * a
                    learned++
                    conv = conv * 0.95 + 0.05 * cancelled
                }
            }
            // Reader-only if the canceller removed at least 6 dB, or, with a learned gain but
            // shallow cancellation, the mic is within 8 dB above the predicted echo level.
            val r = cancelled >= CANCELLED_DB ||
                conv < LEARN_DB && learned >= LEARN_N && inDb < refDb + gain + NEAR_DB
            if (r) skipped++
            return r
        }

        fun reset() {
            skipped = 0
        }

        companion object {
            const val CANCELLED_DB = 6.0
            const val LEARN_DB = 10.0
            const val LEARN_N = 10
            const val LOUD_REF_DB = -45.0
            const val NEAR_DB = 8.0
            const val OUTLIER_DB = 10.0
            const val REF_MIN_DB = -70.0
        }
    }

    /** Ring of reader audio at 16 kHz, 30 s long, addressed by absolute sample position. */
    class ReaderRef : Src {
        @Volatile
        var end = 0L
            private set
        @Volatile
        var lastAudioMs = 0L
            private set
        /**
         * 30 s at 16 kHz.
         */
        private val size = 480000
        private val ring = ShortArray(size)
        private var utt = Int.MIN_VALUE

        /** Append [pcm] of utterance [uttId] played at [atMs], resampled to 16 kHz. */
        @Synchronized
        fun audio(uttId: Int, atMs: Long, pcm: ShortArray, rate: Int) {
            val s = if (rate == RATE) pcm else resample(pcm, rate, RATE)
            // A new utterance or a gap of over a second re-anchors the write position.
            if (uttId != utt || end < 16 * atMs - 16000) {
                utt = uttId
                // The write position never moves back, so overlapping audio is appended after what
                // is queued.
                end = max(end, 16 * atMs)
            }
            for (i in s.indices) ring[((end + i) % size).toInt()] = s[i]
            end += s.size.toLong()
            lastAudioMs = atMs
        }

        /** Silence any audio queued past [atMs] and end the current utterance. */
        @Synchronized
        fun stop(atMs: Long) {
            val t = 16 * atMs
            if (end > t) {
                var i = t
                while (i < end) {
                    ring[(i % size).toInt()] = 0
                    i++
                }
                // The next audio call re-anchors because utt is cleared below.
                end = t
            }
            utt = Int.MIN_VALUE
        }

        @Synchronized
        override fun read(t: Long, out: DoubleArray) {
            for (i in out.indices) {
                val a = i + t
                // Samples not yet written or already overwritten read as zero.
                out[i] = if (a < end && a > end - size) ring[(a % size).toInt()].toDouble() else 0.0
            }
        }

        override fun active(t: Long): Boolean = t < end + 8000 && end - t < size
    }

    // --- streaming overlap-save PBFDAF (see uses above) -------------------

    // The canceller's adaptive filter + diagnostics, fed one N-sample block at
    // a time (overlap-save: keep [last N | new N]; update weights with the error).
    // [mu] is the adaptation step size.
    class Pbfdaf(private val mu: Double = 1.0) {
        private val M = 128   // FFT length, 2 * N
        private val B = 65    // bins kept, M / 2 + 1
        private val xr = Array(P) { DoubleArray(B) }
        private val xi = Array(P) { DoubleArray(B) }
        private val wr = Array(P) { DoubleArray(B) }
        private val wi = Array(P) { DoubleArray(B) }
        private val pw = DoubleArray(B) { 1.0 }
        private var head = 0
        private var rr = 0
        private val last = DoubleArray(N)

        var conv = 0.0
            private set
        var dtBlocks = 0L
            private set
        var echoPow = 0.0
            private set
        var micPow = 0.0
            private set
        var outPow = 0.0
            private set

        /** Move the weight partitions by [d] blocks; shifts of P or more reset the filter. */
        fun shift(d: Int) {
            if (d == 0) return
            // A shift of P or more leaves no overlapping partition, so the filter restarts;
            // smaller shifts zero the vacated partitions.
            if (abs(d) >= P) { reset(); return }
            val nr = Array(P) { DoubleArray(B) }
            val ni = Array(P) { DoubleArray(B) }
            for (p in 0..<P) {
                val src = p + d
                if (src in 0..<P) {
                    arraycopy(wr[src], 0, nr[p], 0, B)
                    arraycopy(wi[src], 0, ni[p], 0, B)
                }
            }
            for (p in 0..<P) {
                wr[p] = nr[p]; wi[p] = ni[p]
            }
        }

        fun reset() {
            for (p in 0..<P) {
                xr[p].fill(0.0); xi[p].fill(0.0); wr[p].fill(0.0); wi[p].fill(0.0)
            }
            last.fill(0.0); pw.fill(1.0); conv = 0.0
        }

        fun process(ref: DoubleArray, mic: DoubleArray, out: DoubleArray) {
            // Head moves backwards, so xr[(head + p) % P] is the reference spectrum from p blocks
            // ago, and weight partition p always pairs with that delay.
            head = (head + P - 1) % P

            val buf = DoubleArray(M)
            val bufI = DoubleArray(M)
            arraycopy(last, 0, buf, 0, N)           // previous block | new block
            arraycopy(ref, 0, buf, N, N); arraycopy(ref, 0, last, 0, N)
            fft(buf, bufI, false)
            arraycopy(buf, 0, xr[head], 0, B)
            arraycopy(bufI, 0, xi[head], 0, B)
            // Per-bin reference power smoothed with weight 0.1, used as a floor in the normalised
            // step.
            for (k in 0..<B) pw[k] = pw[k] * 0.9 + (buf[k] * buf[k] + bufI[k] * bufI[k]) * 0.1

            // Frequency-domain echo estimate.
            val yr = DoubleArray(M); val yi = DoubleArray(M)
            for (p in 0..<P) {
                val idx = (head + p) % P
                val ar = xr[idx]; val ai = xi[idx]; val br = wr[p]; val bi = wi[p]
                for (k in 0..<B) {
                    yr[k] += ar[k] * br[k] - ai[k] * bi[k]; yi[k] += ar[k] * bi[k] + ai[k] * br[k]
                }
            }
            // Only bins 0..64 are accumulated; mirroring them conjugate-symmetrically makes the
            // inverse FFT real.
            for (k in 1..<M / 2) { yr[M - k] = yr[k]; yi[M - k] = -yi[k] }
            fft(yr, yi, true)   // inverse: now the echo estimate in the time domain

            // Residual = mic - echo on the new block (the cleaned mic).
            val er = DoubleArray(M); val ei = DoubleArray(M)
            var pSum = 0.0; var mSum = 0.0; var oSum = 0.0
            for (n in 0..<N) {
                // Only the second half of the inverse output is valid linear convolution; the
                // first half of er stays zero so the gradient is also constrained to the new
                // block.
                val e = mic[n] - yr[N + n]; out[n] = e; er[N + n] = e
                pSum += yr[N + n] * yr[N + n]; mSum += mic[n] * mic[n]; oSum += e * e
            }
            echoPow = pSum / N; micPow = mSum / N; outPow = oSum / N
            fft(er, ei, false)  // forward: FFT of the residual, for the weight update

            // Double-talk: the residual is far louder than the converged loss
            // predicts. Then slow adaptation and hold the convergence estimate.
            var g = mu; val dt = conv > 6.0 && oSum > 4.0 * mSum * 10.0.pow(-conv / 10)
            // Convergence is only updated outside double-talk, as a 0.02-weight average of the
            // mic-to-residual ratio in dB.
            if (!dt && mSum > 0 && oSum > 0) conv = conv * 0.98 + 10 * log10(mSum / oSum) * 0.02
            if (dt) { g *= 0.02; dtBlocks++ }

            // Power-normalized step + per-bin regularization floor.
            var psum = 0.0; for (k in 0..<B) psum += pw[k]
            psum /= B
            // The floor is at least 1000 per bin, scaled by M / 2 = 64 to match the unnormalised
            // forward FFT.
            val reg = maxOf(1000.0, 0.05 * psum) * (M / 2)
            for (k in 0..<B) {
                var pe = 0.0
                for (p in 0..<P) pe += xr[p][k] * xr[p][k] + xi[p][k] * xi[p][k]
                // The larger of the summed partition power and 64 × smoothed bin power, plus reg,
                // keeps the step bounded when a bin's reference is near silent.
                val mu2 = g / (maxOf(pe, (M / 2) * pw[k]) + reg)
                val mr = er[k] * mu2; val mi = ei[k] * mu2
                for (p in 0..<P) {
                    val idx = (head + p) % P
                    // Adds conj(X) × E × mu2, the complex correlation of the delayed reference
                    // with the residual.
                    wr[p][k] += xr[idx][k] * mr + xi[idx][k] * mi
                    wi[p][k] += xr[idx][k] * mi - xi[idx][k] * mr
                }
            }

            // Constrain: per block, 8 partitions (round-robin) get the second half
            // of their time-domain response zeroed and the imaginary part dropped.
            val wrb = DoubleArray(M); val wib = DoubleArray(M)
            // Eight partitions per block means every partition is constrained once per 8 blocks
            // (32 ms).
            repeat(8) {
                val p = rr; rr = (rr + 1) % P
                arraycopy(wr[p], 0, wrb, 0, B)
                arraycopy(wi[p], 0, wib, 0, B)
                for (k in 1..<M / 2) { wrb[M - k] = wrb[k]; wib[M - k] = -wib[k] }
                fft(wrb, wib, true)
                // Zeroing the upper half forces a 64-tap linear response per partition, so the
                // frequency-domain product is not circular.
                for (n in N..<M) wrb[n] = 0.0
                for (n in 0..<M) wib[n] = 0.0
                fft(wrb, wib, false)
                for (k in 0..<B) { wr[p][k] = wrb[k]; wi[p][k] = wib[k] }
            }
        }
    }

    // --- envelope-correlation bulk-delay estimator -------------------------

    class DelayEst {
        private val HISTORY_LEN = 512
        private val ref = DoubleArray(HISTORY_LEN)
        private val mic = DoubleArray(HISTORY_LEN)
        private var sampleCount = 0L

        var score: Double = 0.0
            private set
        var delayBlocks = -1
            private set

        fun push(refBlock: DoubleArray, micBlock: DoubleArray) {
            val i = (sampleCount % HISTORY_LEN).toInt()
            ref[i] = env(refBlock); mic[i] = env(micBlock)
            sampleCount++
            if (sampleCount >= HISTORY_LEN && sampleCount % 125 == 0L) estimate()
        }

        private fun env(b: DoubleArray): Double {
            var s = 0.0
            for (x in b) s += x * x
            // The +1 maps silent blocks to 0 instead of minus infinity.
            return log10(s / b.size + 1.0)
        }

        private fun estimate() {
            // Normalized correlation of the mic envelope against the lagged
            // reference envelope; the best lag above 0.3 wins.
            val maxLag = 150
            val len = HISTORY_LEN - maxLag
            var bestLag = -1
            var bestScore = 0.0
            val m = DoubleArray(len) { mic[((sampleCount - len + it) % HISTORY_LEN).toInt()] }
            val mMean = m.average()
            var varM = 0.0
            for (value in m) varM += (value - mMean) * (value - mMean)
            val mScale = sqrt(varM) + 1e-9
            for (lag in 0..maxLag) {
                var cross = 0.0
                var varRef = 0.0
                var refMean = 0.0
                // With at least 512 blocks pushed, the index is never below 512 - 362 - 150 = 0,
                // so the modulo stays non-negative.
                for (j in 0..<len) refMean += ref[((sampleCount - len + j - lag) % HISTORY_LEN).toInt()]
                refMean /= len
                for (j in 0..<len) {
                    val rv = ref[((sampleCount - len + j - lag) % HISTORY_LEN).toInt()] - refMean
                    cross += (m[j] - mMean) * rv
                    varRef += rv * rv
                }
                val score = cross / (sqrt(varRef) * mScale + 1e-9)
                if (score > bestScore) { bestScore = score; bestLag = lag }
            }
            // Below a score of 0.3 the previous delay is kept; once set, delayBlocks never returns
            // to -1.
            if (bestScore > 0.3) { delayBlocks = bestLag; score = bestScore }
        }
    }

    // --- real/inverse FFT (iterative Cooley-Tukey, power-of-two length) ---

    fun fft(re: DoubleArray, im: DoubleArray, inv: Boolean) {
        val n = re.size
        var j = 0
        // Bit-reversal permutation; the length must be a power of two.
        for (i in 1..<n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                val t = re[i]; re[i] = re[j]; re[j] = t; val u = im[i]; im[i] = im[j]; im[j] = u
            }
        }
        var len = 2
        while (len <= n) {
            // Negative exponent forward, positive inverse; only the inverse is scaled by 1/n.
            val ang = 2 * Math.PI / len * (if (inv) 1 else -1)
            val wlr = cos(ang); val wli = sin(ang)
            var i = 0
            while (i < n) {
                var wr = 1.0; var wi = 0.0
                for (k in 0..<len / 2) {
                    val a = i + k; val b = a + len / 2
                    val ur = re[b] * wr - im[b] * wi; val ui = re[b] * wi + im[b] * wr
                    re[b] = re[a] - ur; im[b] = im[a] - ui; re[a] += ur; im[a] += ui
                    val nwr = wr * wlr - wi * wli; wi = wr * wli + wi * wlr; wr = nwr
                }
                i += len
            }
            len = len shl 1
        }
        if (inv) {
            val s = 1.0 / n
            for (i in 0..<n) {
                re[i] *= s; im[i] *= s
            }
        }
    }

    // --- resampling (linear interpolation) ---------------------------------

    fun resample(x: ShortArray, from: Int, to: Int): ShortArray {
        if (from == to || x.isEmpty()) return x
        // 441 samples at 22050 Hz give 160 at 16000 Hz.
        val n = (x.size.toLong() * to / from).toInt()
        val step = from.toDouble() / to
        return ShortArray(n) { i ->
            val p = i * step; val lo = p.toInt(); val f = p - lo
            // Indices past the end hold the last sample.
            val a = x[min(lo, x.size - 1)].toDouble(); val b = x[min(lo + 1, x.size - 1)].toDouble()
            (a * (1 - f) + b * f).toInt().coerceIn(-32768, 32767).toShort()
        }
    }

    /**
     * The 1e-9 floor keeps zero power finite: db(0) is -90.
     */
    fun db(p: Double): Double = 10 * log10(1e-9 + p)
}

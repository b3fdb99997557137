package com.privarix.app.lightning.live

import com.google.gson.JsonParser
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * Pure helpers for 16-bit PCM sounds: loudness gain, soft limiting, mixing,
 * resampling, looping and a versioned disk cache.
 */
object LtFxPcm {

    const val RATE = 24000
    const val TARGET_LUFS = -14.0
    const val CEIL = 0.98

    // Default voice gain while an fx plays in mix().
    const val DUCK = 0.5f
    const val KNEE = 0.7             // soft-limiter knee

    /** Levels, loud -> soft, each a fixed dB offset relative to loud. */
    val LEVELS = listOf("loud", "normal", "soft")

    fun toBytes(a: ShortArray): ByteArray {
        val bb = ByteBuffer.allocate(a.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bb.asShortBuffer().put(a)
        return bb.array()
    }

    fun fromBytes(b: ByteArray): ShortArray? {
        // An empty or odd-length file reads as a cache miss.
        if (b.size < 2 || b.size % 2 != 0) return null
        val sb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val out = ShortArray(sb.remaining())
        sb.get(out)
        return out
    }

    // Cache names carry a version prefix; diskPrune removes every file of another version.
    fun cacheName(vc: Long, file: String, levelDb: Double): String =
        "v$vc-${file.replace('/', '_')}@${"%.1f".format(Locale.US, levelDb)}.pcm"

    fun diskRead(dir: File, name: String): ShortArray? = try {
        val f = File(dir, name)
        if (f.isFile) fromBytes(f.readBytes()) else null
    } catch (_: Exception) { null }

    fun diskWrite(dir: File, name: String, a: ShortArray) {
        try {
            dir.mkdirs()
            val tmp = File(dir, "$name.tmp")
            tmp.writeBytes(toBytes(a))
            // Writing under a temp name first means the final name never holds a partly written
            // file; a failed rename leaves nothing behind.
            if (!tmp.renameTo(File(dir, name))) tmp.delete()
        } catch (_: Exception) { }
    }

    fun diskPrune(dir: File, vc: Long) {
        try {
            // The hyphen keeps "v1-" from matching "v12-" files. Every other file here is deleted
            // too, so this directory must hold only this cache.
            dir.listFiles()?.forEach { if (!it.name.startsWith("v$vc-")) it.delete() }
        } catch (_: Exception) { }
    }

    /** dB offset for a level NAME ("loud"/"normal"/"soft"). */
    fun levelDb(level: String): Double = when (level) {
        "normal" -> -5.0
        "soft" -> -10.0
        else -> 0.0          // loud
    }

    /**
     * Gain (dB) toward TARGET_LUFS; a quiet peak allows up to 6 dB more while staying under -1 dBFS.
     * Without loudness it aims the peak at -1 dBFS. Clamped to ±12 dB, plus the level offset.
     */
    fun gainDb(lufs: Double?, peakDb: Double?, levelDb: Double = 0.0): Double {
        val g = when {
            lufs != null && lufs > -60 -> {
                var x = TARGET_LUFS - lufs
                // When the gained peak would still sit below -3 dBFS, up to 6 dB more is allowed,
                // but never past a -1 dBFS peak. For example, lufs -20 and peak -12 give x = 6,
                // then min(11, 12) = 11.
                if (peakDb != null && peakDb + x < -3.0) x = minOf(-1.0 - peakDb, x + 6.0)
                x
            }
            peakDb != null && peakDb > -60 -> -1.0 - peakDb
            else -> 0.0
        }
        // The level offset is added after the clamp, so "soft" can reach -22 dB in total.
        val clamped = g.coerceIn(-12.0, 12.0)
        return clamped + levelDb
    }

    /** Apply a single dB gain followed by the soft limiter. */
    fun applyGain(x: ShortArray, gainDb: Double): ShortArray {
        val lin = 10.0.pow(gainDb / 20.0)
        val out = ShortArray(x.size)
        for (i in x.indices) {
            val v = x[i] / 32768.0 * lin
            // limit() keeps the magnitude under CEIL, so samples stay within about ±32112.
            out[i] = (limit(v) * 32767.0).toInt().coerceIn(-32768, 32767).toShort()
        }
        return out
    }

    /** Soft limiter: linear up to KNEE, above it tanh-compressed toward CEIL. */
    fun limit(v: Double): Double {
        val a = abs(v)
        if (a <= KNEE) return v
        // This equals CEIL - KNEE, so the output approaches CEIL but never reaches it; v = 1.0
        // comes out near 0.921.
        val range = 0.28                 // headroom between KNEE and CEIL
        val o = KNEE + range * tanh((a - KNEE) / range)
        return if (v < 0) -o else o
    }

    /** Average interleaved channels down to mono. */
    fun downmix(x: ShortArray, ch: Int): ShortArray {
        if (ch <= 1) return x
        // A trailing incomplete frame is dropped.
        val n = x.size / ch
        val out = ShortArray(n)
        for (i in 0 until n) {
            var s = 0
            for (k in 0 until ch) s += x[i * ch + k]
            out[i] = (s / ch).toShort()
        }
        return out
    }

    /** Linear-interpolation resampling from [from] Hz to [to] Hz. */
    fun resample(x: ShortArray, from: Int, to: Int): ShortArray {
        if (from == to || x.isEmpty() || from <= 0) return x
        // Long math keeps size * to from overflowing; for example, 48000 Hz to 24000 Hz halves the
        // length.
        val n = (x.size.toLong() * to / from).toInt().coerceAtLeast(1)
        val out = ShortArray(n)
        val step = from.toDouble() / to
        for (i in 0 until n) {
            val p = i * step
            val j = p.toInt()
            val f = p - j
            // Indices past the end reuse the last sample, so the tail holds flat.
            val a = x[min(j, x.size - 1)].toDouble()
            val b = x[min(j + 1, x.size - 1)].toDouble()
            out[i] = (a + (b - a) * f).toInt().toShort()
        }
        return out
    }

    /** Repeat [x] to fill [sec] seconds, with a 30 ms fade-out at the end. */
    fun loop(x: ShortArray, sec: Int, rate: Int = RATE): ShortArray {
        if (sec <= 0 || x.isEmpty()) return x
        val n = sec * rate
        val out = ShortArray(n) { x[it % x.size] }
        // 30 ms at 24000 Hz is 720 samples.
        return fadeOut(out, rate * 30 / 1000)
    }

    /** Linear fade-in over the first [n] samples, in place. */
    fun fadeIn(x: ShortArray, n: Int): ShortArray {
        val k = min(n, x.size)
        // Sample 0 becomes silent, and the ramp stops just below full level at k.
        for (i in 0 until k) x[i] = (x[i] * i / k).toShort()
        return x
    }

    /** Linear fade-out over the last [n] samples, in place. */
    fun fadeOut(x: ShortArray, n: Int): ShortArray {
        val k = min(n, x.size)
        for (i in 0 until k) {
            val j = x.size - 1 - i
            // i = 0 is the last sample, so the output always ends at zero.
            x[j] = (x[j] * i / k).toShort()
        }
        return x
    }

    fun ms(x: ShortArray, rate: Int = RATE): Long = x.size * 1000L / rate

    fun rmsDb(x: ShortArray, from: Int = 0, to: Int = x.size): Double {
        var s = 0.0
        val a = from.coerceIn(0, x.size)
        val b = to.coerceIn(a, x.size)
        for (i in a until b) {
            val v = x[i] / 32768.0
            s += v * v
        }
        val r = if (b > a) sqrt(s / (b - a)) else 0.0
        return if (r <= 1e-9) -120.0 else 20 * log10(r)
    }

    fun peakDb(x: ShortArray, from: Int = 0, to: Int = x.size): Double {
        var p = 0
        // A sample of -32768 maps to 32768, which is exactly 0 dBFS.
        for (i in from.coerceIn(0, x.size) until to.coerceIn(0, x.size)) p = max(p, abs(x[i].toInt()))
        return if (p == 0) -120.0 else 20 * log10(p / 32768.0)
    }

    /** Layer ``fx`` over ``voice`` at voice[``at`` + k]; the voice is ducked by ``duck`` while the fx plays. */
    fun mix(voice: ShortArray, fx: ShortArray, at: Int, duck: Float = DUCK): ShortArray {
        val n = maxOf(voice.size, fx.size + at)
        val out = ShortArray(n)
        for (i in 0 until n) {
            val inFx = i >= at && i < fx.size + at
            // The voice is ducked only where the fx overlaps it; past the voice end only the fx
            // plays.
            val v = if (i < voice.size) voice[i] * (if (inFx) duck else 1f) else 0f
            val f = if (inFx) fx[i - at].toFloat() else 0f
            // The sum is hard-clipped here, with no soft limiting.
            out[i] = (v + f).toInt().coerceIn(-32768, 32767).toShort()
        }
        return out
    }

    /**
     * One malformed entry empties the whole table.
     */
    fun parseTable(json: String): Map<String, Pair<Double, Double>> = try {
        val o = JsonParser.parseString(json).asJsonObject
        buildMap {
            for ((k, v) in o.entrySet()) {
                val a = v.asJsonArray
                put(k, a[0].asDouble to a[1].asDouble)
            }
        }
    } catch (_: Exception) { emptyMap() }
}

/*
 * Plays a short audio cue before the microphone opens and builds a per-language cache of spoken
 * word clips for it. `ensure` renders each cue word through LightningVoice into a temp directory,
 * trims the result, stores it as WAV or MP3 with a signature file, then swaps that directory in.
 * `cached` reads the clips back into memory, keyed by language key and voice signature. `play`
 * picks a clip other than the previous one, or falls back to a tone or a phone-spoken word, and
 * sets LtMicPipe.gateUntilNs to when the cue should end; `awaitEnd` waits on that gate.
 */
package com.privarix.app.lightning

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import com.privarix.app.R
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.Random
import java.util.concurrent.CancellationException
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Short audio cue before listening: a spoken word, a tone or nothing; word clips are rendered once per language and cached. */
object LtMicCue {

    /**
     * Holds 16-bit samples at `rate` Hz. `ms` is samples*1000/rate, so 24000 samples at 24000 Hz
     * give 1000, and a rate of zero or less gives 0.
     */
    class Pcm(val rate: Int, val data: ShortArray) {
        val ms: Int get() = if (rate <= 0) 0 else (data.size * 1000L / rate).toInt()
    }

    /**
     * `src` is NONE, TONE, "cache" or "phone". `startMs` is the time from entering `play` until
     * playback was started or, on the phone path, finished.
     */
    data class Played(val src: String, val clipMs: Int, val startMs: Long)

    const val NONE = "none"
    const val TONE = "tone"
    const val WORD = "word"
    val KINDS = listOf(WORD, TONE, NONE)

    /**
     * MAX_CLIP_MS caps the length `trim` keeps. TAIL_MS is added after a clip's end before the
     * gate opens.
     */
    const val MAX_CLIP_MS = 1200
    const val TAIL_MS = 120L
    private val lock = Mutex()

    /**
     * `ensure` skips rebuilding for 10 minutes after a failure with the same key.
     */
    @Volatile private var failed: Pair<String, Long>? = null // lang key|signature to failure time

    /**
     * Index of the clip played last, so `pick` can avoid repeating it. It is -1 until the first
     * pick and is also reused against the fallback word list.
     */
    @Volatile private var last = -1

    /**
     * Any language code starting with "ar", in any case, maps to "ar"; all others map to "en". So
     * at most two caches exist.
     */
    fun langKey(lang: String) = if (lang.lowercase().startsWith("ar")) "ar" else "en"

    fun words(c: Context, lang: String): List<String> {
        val res =
            if (langKey(lang) == "ar") {
                R.string.lt_mic_cue_words_ar
            } else {
                R.string.lt_mic_cue_words_en
            }
        // The resource is pipe-separated and blank entries are dropped, so " hi | |go" gives [hi,
        // go].
        return c.getString(res).split('|').map { word -> word.trim() }.filter { word -> word.isNotEmpty() }
    }

    /**
     * Walks the RIFF chunks after the 12-byte header and returns mono samples from the first data
     * chunk. It returns null for non-RIFF/WAVE input, a format other than 16-bit PCM or
     * extensible, or a missing data chunk.
     */
    fun parseWav(b: ByteArray): Pcm? {
        if (b.size < 12 || String(b, 0, 4, Charsets.US_ASCII) != "RIFF" || String(b, 8, 4, Charsets.US_ASCII) != "WAVE") {
            return null
        }
        // Little-endian unsigned readers; u32 combines two u16 halves.
        fun u16(o: Int) = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)

        fun u32(o: Int) = u16(o).toLong() or (u16(o + 2).toLong() shl 16)
        var ch = 0
        var rate = 0
        var bits = 0
        var fmt = 0
        var o = 12
        while (o + 8 <= b.size) {
            val id = String(b, o, 4, Charsets.US_ASCII)
            var len = u32(o + 4).toInt()
            val body = o + 8
            // A length that is negative after toInt, or that runs past the buffer, is clamped to
            // the bytes actually present.
            if (len < 0 || body + len > b.size) {
                len = b.size - body
            }
            if (id == "fmt ") {
                fmt = u16(body)
                ch = u16(body + 2)
                rate = u32(body + 4).toInt()
                bits = u16(body + 14)
            } else if (id == "data") {
                // The fmt chunk must come before data; otherwise the zero defaults fail this
                // check.
                val ok = (fmt == 1 || fmt == 0xFFFE) && bits == 16 && ch >= 1 && rate > 0
                if (!ok) {
                    return null
                }
                // Frames are ch*2 bytes, so 1001 bytes of stereo give 250 frames and the partial
                // tail is ignored.
                val frames = len / (ch * 2)
                val out = ShortArray(frames)
                for (i in 0 until frames) {
                    var sum = 0
                    for (k in 0 until ch) {
                        val p = body + (i * ch + k) * 2
                        // The low byte is masked and the high byte keeps its sign, so 0x00,0xFF
                        // reads as -256.
                        sum += ((b[p].toInt() and 0xFF) or (b[p + 1].toInt() shl 8)).toShort().toInt()
                    }
                    // Channels are averaged with integer division, so 100 and -51 give 24.
                    out[i] = (sum / ch).toShort()
                }
                return Pcm(rate, out)
            }
            // Chunks are padded to even length, so an odd length skips one extra pad byte.
            o = body + len + (len and 1)
        }
        return null
    }

    /**
     * Reads little-endian signed 16-bit samples; an odd trailing byte is dropped.
     */
    fun pcmFromBytes(rate: Int, b: ByteArray): Pcm {
        val n = b.size / 2
        val out =
            ShortArray(n) { i ->
                ((b[i * 2].toInt() and 0xFF) or (b[i * 2 + 1].toInt() shl 8)).toShort()
            }
        return Pcm(rate, out)
    }

    /**
     * Writes a 44-byte mono 16-bit PCM header: RIFF size n+36, byte rate rate*2, block align 2,
     * then the samples.
     */
    fun wav(p: Pcm): ByteArray {
        val n = p.data.size * 2
        val bb = ByteBuffer.allocate(n + 44).order(ByteOrder.LITTLE_ENDIAN)
        bb.put("RIFF".toByteArray()).putInt(n + 36).put("WAVE".toByteArray())
        bb.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(p.rate).putInt(p.rate * 2).putShort(
            2
        ).putShort(16)
        bb.put("data".toByteArray()).putInt(n)
        for (s in p.data) {
            bb.putShort(s)
        }
        return bb.array()
    }

    /**
     * Finds the first and last samples at or above `threshold` in magnitude, keeps preMs before
     * and postMs after, and limits the length to MAX_CLIP_MS from the new start. It then fades the
     * end linearly; all-quiet input gives an empty Pcm.
     */
    fun trim(p: Pcm, threshold: Int = 500, preMs: Int = 20, postMs: Int = 60): Pcm {
        val d = p.data
        var a = 0
        var z = d.size - 1
        while (a < d.size && kotlin.math.abs(d[a].toInt()) < threshold) {
            a++
        }
        if (a >= d.size) {
            return Pcm(p.rate, ShortArray(0))
        }
        while (z > a && kotlin.math.abs(d[z].toInt()) < threshold) {
            z--
        }
        val s = max(0, a - p.rate * preMs / 1000)
        // At 24000 Hz with a=4800 and z=20000: s=4320, z+1+1440=21441, s+28800=33120, so e is
        // 21441 unless the data is shorter.
        val e = min(d.size, min(z + 1 + p.rate * postMs / 1000, s + p.rate * MAX_CLIP_MS / 1000))
        val out = d.copyOfRange(s, e)
        // The fade covers 8 ms (192 samples at 24000 Hz). The last sample is multiplied by 0, so
        // the clip ends at silence.
        val fade = min(out.size, p.rate * 8 / 1000)
        for (i in 0 until fade) {
            out[out.size - 1 - i] = (out[out.size - 1 - i] * i / fade).toShort()
        }
        return Pcm(p.rate, out)
    }

    /**
     * Two sine notes of 110 and 150 ms at 0.16 of full scale. Each note's envelope rises linearly
     * over 12 ms and decays to exp(-3.2) by the note's end. At 24000 Hz this gives 2640+3600
     * samples.
     */
    fun tone(rate: Int = 24000): Pcm {
        val notes = listOf(659.25 to 110, 880.0 to 150)
        val all = ArrayList<Short>()
        for ((f, ms) in notes) {
            val n = rate * ms / 1000
            for (i in 0 until n) {
                val t = i.toDouble() / rate
                val env = min(1.0, i / (rate * 0.012)) * exp(-3.2 * i / n)
                all.add((sin(2 * Math.PI * f * t) * env * 0.16 * 32767).toInt().toShort())
            }
        }
        return Pcm(rate, all.toShortArray())
    }

    /**
     * For n>1, draws from n-1 values and shifts any value at or above `last` up by one, so an
     * in-range `last` is never returned. With n=4 and last=2, draws 0,1,2 become 0,1,3.
     */
    fun pick(n: Int, last: Int, r: Random = Random()): Int =
        when {
            n <= 0 -> -1
            n == 1 -> 0
            else ->
                r.nextInt(n - 1).let {
                    if (it >= last && last >= 0) {
                        it + 1
                    } else {
                        it
                    }
                }
        }

    /**
     * Result is in nanoseconds: a 500 ms clip started at startNs gates until startNs plus 620 ms.
     */
    fun gateUntil(startNs: Long, clipMs: Int): Long = startNs + (clipMs + TAIL_MS) * 1_000_000L

    internal fun dir(c: Context, lk: String) = File(c.filesDir, "mic_cue/$lk")

    private fun sigFile(c: Context, lk: String) = File(dir(c, lk), "signature.txt")

    /**
     * Entries are Pcm for WAV clips and File for MP3 clips.
     */
    @Volatile private var mem: Pair<String, List<Any>>? = null // lang key|signature to clips

    /**
     * Serves from memory when the key matches. Otherwise it returns empty unless signature.txt
     * equals the current voice signature. It then loads files named cue* in name order: WAVs are
     * parsed to Pcm, dropping empty or unreadable ones, and MP3s stay as File for MediaPlayer. The
     * loaded list is memoized.
     */
    fun cached(c: Context, lang: String, voice: LightningVoice): List<Any> {
        val lk = langKey(lang)
        val sig = voice.cueSignature(lk)
        mem
            ?.takeIf { it.first == "$lk|$sig" }
            ?.let {
                return it.second
            }
        val d = dir(c, lk)
        val s =
            try {
                sigFile(c, lk).readText()
            } catch (e: Exception) {
                null
            }
        if (s != sig) {
            return emptyList()
        }
        val files = d.listFiles() ?: emptyArray()
        val clips =
            files.filter { f -> f.name.startsWith("cue") }.sortedBy { f -> f.name }.mapNotNull { f ->
                when {
                    f.name.endsWith(".wav") ->
                        try {
                            parseWav(f.readBytes())?.takeIf { p -> p.data.isNotEmpty() }
                        } catch (e: Exception) {
                            null
                        }

                    f.name.endsWith(".mp3") -> f

                    else -> null
                }
            }
        mem = "$lk|$sig" to clips
        return clips
    }

    /**
     * Any exception while loading counts as no clip.
     */
    fun hasClip(c: Context, lang: String, voice: LightningVoice): Boolean =
        runCatching { cached(c, lang, voice).isNotEmpty() }.getOrDefault(false)

    /**
     * Debounce job for `onSettingsChanged`.
     */
    @Volatile private var pending: Job? = null

    /**
     * Each call cancels the previous job and waits 2 s, so only the last change in a burst
     * rebuilds. The build happens only when the word cue is selected; a blank language falls back
     * to the device locale.
     */
    fun onSettingsChanged(c: Context) {
        pending?.cancel()
        pending =
            CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
                delay(2000)
                val s = LightningSettings(c)
                if (s.micCue == WORD) {
                    mem = null
                    val lang = s.lang.ifBlank { if (Locale.getDefault().language == "ar") "ar" else "en" }
                    ensure(c, s, lang)
                }
            }
    }

    /**
     * Polls `busy` once a second for up to 30 minutes. It builds only if not busy at the end, and
     * build errors are swallowed.
     */
    fun ensureWhenIdle(
        c: Context,
        s: LightningSettings,
        lang: String,
        busy: () -> Boolean
    ) {
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            var waited = 0L
            while (busy() && waited < 1_800_000) {
                delay(1000)
                waited += 1000
            }
            if (!busy()) {
                runCatching { ensure(c, s, lang) }
            }
        }
    }

    /**
     * Serialized by `lock` and run on IO. Returns the number of clips made. It returns 0 when
     * clips are already cached, the same key failed within 10 minutes, nothing rendered, or an
     * error occurred. The voice is released only when this call created it.
     */
    suspend fun ensure(c: Context, s: LightningSettings, lang: String, voice: LightningVoice? = null): Int = lock.withLock { withContext(Dispatchers.IO) {
        val v = voice ?: LightningVoice(c, s)
        try {
            val lk = langKey(lang)
            val sig = v.cueSignature(lk)
            if (cached(c, lang, v).isNotEmpty()) {
                return@withContext 0
            }
            failed?.let { (fs, at) ->
                if (fs == "$lk|$sig" && System.currentTimeMillis() - at < 600_000) {
                    return@withContext 0
                }
            }
            // Leftovers from an interrupted run are cleared, so they can't be promoted into the
            // cache.
            val tmp = File(c.filesDir, "mic_cue/.tmp-$lk").apply {
                deleteRecursively()
                mkdirs()
            }
            val t0 = System.currentTimeMillis()
            var made = 0
            val wl = words(c, lk)
            for ((i, w) in wl.withIndex()) {
                // The capture may end up holding MP3 bytes, a PCM buffer or a WAV file; these are
                // checked in that order below.
                val cap = LightningVoice.Capture(File(tmp, "raw$i.wav"))
                val ok =
                    try {
                        v.renderChosen(w, cap)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        false
                    }
                if (!ok) {
                    continue
                }
                when {
                    cap.mp3 != null -> {
                        // The word's index is kept in the file name, so `cached` returns clips in
                        // word order when the list has fewer than ten entries.
                        File(tmp, "cue$i.mp3").writeBytes(cap.mp3!!)
                        made++
                    }

                    cap.pcm.size() > 0 && cap.rate > 0 -> {
                        val p = trim(pcmFromBytes(cap.rate, cap.pcm.toByteArray()))
                        if (p.data.isNotEmpty()) {
                            File(tmp, "cue$i.wav").writeBytes(wav(p))
                            made++
                        }
                    }

                    cap.wavFile -> {
                        // The WAV file may still be growing when rendering returns.
                        waitFile(cap.file)
                        val p = parseWav(cap.file.readBytes())
                        if (p != null) {
                            val p2 = trim(p)
                            if (p2.data.isNotEmpty()) {
                                File(tmp, "cue$i.wav").writeBytes(wav(p2))
                                made++
                            }
                        }
                    }
                }
                cap.file.delete()
            }
            LtUsage.add("cue", "made $made/${wl.size} clips voice=${sig.substringBefore('|')} lang=$lk in ${System.currentTimeMillis() - t0}ms")
            if (made == 0) {
                tmp.deleteRecursively()
                // Recorded so repeated calls don't re-render a failing voice for 10 minutes.
                failed = "$lk|$sig" to System.currentTimeMillis()
                return@withContext 0
            }
            failed = null
            // The signature is written into tmp before the swap. The old directory is deleted and
            // tmp renamed into place, and `mem` is cleared so the next `cached` reads the new
            // files.
            File(tmp, "signature.txt").writeText(sig)
            val d = dir(c, lk)
            d.deleteRecursively()
            d.parentFile?.mkdirs()
            tmp.renameTo(d)
            mem = null
            made
        } catch (e: Throwable) {
            // Cancellation is rethrown; other errors are logged and count as 0 clips.
            if (e is CancellationException) {
                throw e
            }
            LtUsage.add("cue", "make failed ${e.javaClass.simpleName}")
            0
        } finally {
            if (voice == null) {
                runCatching { v.release() }
            }
        }
    }
    }

    /**
     * Polls the length every 50 ms up to 30 times, about 1.5 s. It returns early once the length
     * exceeds the 44-byte header and is unchanged between two polls; after the timeout it returns
     * anyway.
     */
    internal suspend fun waitFile(f: File) {
        var prev = -1L
        var n = 0
        while (n++ < 30) {
            val l = f.length()
            if (l > 44 && l == prev) {
                return
            }
            prev = l
            delay(50)
        }
    }

    /**
     * The "a11y" channel uses accessibility usage; any other value, or a settings error, uses
     * media.
     */
    private fun attrs(context: Context): AudioAttributes {
        val ch =
            try {
                LightningSettings(context).assistAudioChannel
            } catch (e: Exception) {
                "media"
            }
        val usage = if (ch == "a11y") {
            AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY
        } else {
            AudioAttributes.USAGE_MEDIA
        }
        return AudioAttributes.Builder().setUsage(usage).setContentType(1).build()
    }

    /**
     * NONE clears the gate. TONE plays the tone, or reports NONE if playback fails. Otherwise a
     * cached clip plays; if there is none or playback fails, `phoneSay` speaks a word.
     */
    suspend fun play(c: Context, kind: String, lang: String, voice: LightningVoice, phoneSay: suspend (String) -> Unit): Played {
        val t0 = System.nanoTime()
        if (kind == NONE) {
            LtMicPipe.gateUntilNs = 0
            return Played(NONE, 0, 0L)
        }
        if (kind == TONE) {
            val p = tone()
            val ms = playPcm(c, p)
            if (ms != null) {
                LtMicPipe.gateUntilNs = gateUntil(System.nanoTime(), ms)
                return Played(TONE, ms, since(t0))
            }
            return Played(NONE, 0, 0L)
        }
        val clips = runCatching { cached(c, lang, voice) }.getOrElse { emptyList() }
        // `last` is updated before playback, so a clip that fails to play still counts as last.
        val i = pick(clips.size, last)
        if (i >= 0) {
            last = i
            when (val clip = clips[i]) {
                is Pcm -> playPcm(c, clip)?.let { ms ->
                    LtMicPipe.gateUntilNs = gateUntil(System.nanoTime(), ms)
                    return Played("cache", ms, since(t0))
                }

                is File -> playMp3(c, clip)?.let { ms ->
                    LtMicPipe.gateUntilNs = gateUntil(System.nanoTime(), ms)
                    return Played("cache", ms, since(t0))
                }
            }
        }
        val wl = words(c, lang)
        val w = wl[kotlin.math.max(0, pick(wl.size, last))]
        // The speech length isn't known ahead, so the gate is held 3 s during speech and then set
        // to TAIL_MS after it returns.
        LtMicPipe.gateUntilNs = System.nanoTime() + 3000 * 1_000_000L
        val s0 = System.nanoTime()
        try {
            phoneSay(w)
        } catch (e: CancellationException) {
            // Clears the gate on cancellation so `awaitEnd` doesn't wait for a cue that won't
            // finish; other errors are ignored.
            LtMicPipe.gateUntilNs = 0
            throw e
        } catch (e: Throwable) {
        }
        LtMicPipe.gateUntilNs = System.nanoTime() + TAIL_MS * 1_000_000L
        return Played("phone", ((System.nanoTime() - s0) / 1_000_000).toInt(), since(t0))
    }

    private fun since(t0: Long) = (System.nanoTime() - t0) / 1_000_000

    /**
     * In legacy mode it sleeps once for the remaining gate, capped at maxMs. Otherwise it polls at
     * most every 10 ms, so later gate moves are seen, until the gate passes or maxMs elapses. A
     * gate 25 ms ahead sleeps 10, 10, then 5 ms.
     */
    suspend fun awaitEnd(maxMs: Long = 3000) {
        val t0 = System.nanoTime()
        if (LtMicStart.legacy) {
            val left = (LtMicPipe.gateUntilNs - t0) / 1_000_000
            if (left > 0) {
                delay(min(left, maxMs))
            }
            return
        }
        while (true) {
            val now = System.nanoTime()
            val spent = (now - t0) / 1_000_000
            val left = (LtMicPipe.gateUntilNs - now) / 1_000_000
            if (left <= 0 || spent >= maxMs) {
                return
            }
            delay(min(10L, minOf(left, maxMs - spent)).coerceAtLeast(1))
        }
    }

    /**
     * Loads the whole clip into a static AudioTrack, with the buffer at least 2 bytes so an empty
     * clip still builds. A background thread stops and releases the track 300 ms after the clip
     * length. Returns the clip length in ms, or null on any failure.
     */
    private fun playPcm(context: Context, p: Pcm): Int? =
        runCatching {
            val bytes = p.data.size * 2
            val t =
                AudioTrack.Builder()
                    .setAudioAttributes(attrs(context))
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(p.rate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(kotlin.math.max(bytes, 2))
                    .build()
            t.write(p.data, 0, p.data.size)
            t.play()
            val ms = p.ms
            Thread {
                try {
                    Thread.sleep(ms + 300L)
                } catch (_: Exception) {
                }
                try {
                    t.stop()
                } catch (_: Exception) {
                }
                t.release()
            }.start()
            ms
        }
            .getOrNull()

    /**
     * Runs on Main and prepares synchronously. The reported length is clamped to 0..2400 ms. The
     * player is released on completion, or immediately if setup fails, giving null.
     */
    private suspend fun playMp3(context: Context, f: File): Int? =
        withContext(Dispatchers.Main) {
            runCatching {
                val mp = MediaPlayer()
                try {
                    mp.setAudioAttributes(attrs(context))
                    mp.setDataSource(f.absolutePath)
                    mp.prepare()
                } catch (e: Exception) {
                    mp.release()
                    throw e
                }
                val ms = mp.duration.coerceIn(0, 2400)
                mp.setOnCompletionListener {
                    try {
                        it.release()
                    } catch (_: Exception) {
                    }
                }
                mp.start()
                ms
            }
                .getOrNull()
        }
}

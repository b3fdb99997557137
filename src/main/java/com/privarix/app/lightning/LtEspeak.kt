package com.privarix.app.lightning

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.io.File

/**
 * The on-device eSpeak-ng text-to-speech engine. Zero network: the bundled eSpeak-ng data goes to
 * app-private storage once, then the native callback streams PCM chunks (int16 mono) straight into
 * a MODE_STREAM AudioTrack, so first audio arrives mid-synthesis.
 *
 * The voice is "ar" for Arabic text and "en-us" otherwise, optionally with a "+<variant>" suffix.
 */
object LtEspeak {
    // The AudioTrack currently playing, so stop() can pause and flush it.
    @Volatile private var track: AudioTrack? = null
    @Volatile var lastFirstAudioMs: Long = -1; private set   // time-to-first-audio of the last play()
    const val DATA_VERSION = "1.52.0-ar-en-1"

    // Voice variants; "" keeps the language's default voice.
    val VARIANTS = listOf("", "m3", "f2", "f4")

    @Volatile var hostLibLoaded = false
    private val lock = Any()
    @Volatile private var rate = 0
    @Volatile private var stopped = false

    /** Copy the bundled data into app-private storage once (versioned); returns the data dir. */
    fun install(c: Context): File {
        val base = File(c.filesDir, "espeak")
        val marker = File(base, "version")
        // The marker is written only after the full copy, so a copy cut short leaves no matching
        // marker and the next call wipes and re-copies. Changing DATA_VERSION forces a fresh copy
        // on existing installs.
        if (marker.exists() && marker.readText() == DATA_VERSION) return base
        base.deleteRecursively()
        copyTree(c, "espeak-ng-data", File(base, "espeak-ng-data"))
        marker.writeText(DATA_VERSION)
        return base
    }

    private fun copyTree(c: Context, assetPath: String, dest: File) {
        val list = c.assets.list(assetPath) ?: emptyArray()
        if (list.isEmpty()) {
            dest.parentFile?.mkdirs()
            c.assets.open(assetPath).use { ins -> dest.outputStream().use { out -> ins.copyTo(out) } }
        } else {
            for (child in list) copyTree(c, "$assetPath/$child", File(dest, child))
        }
    }

    /**
     * Load the host library and initialize eSpeak-ng ONCE. [dataParent] overrides the extracted
     * data location.
     */
    fun ready(c: Context?, dataParent: File? = null): Boolean = synchronized(lock) {
        // Only a positive rate counts as ready. A failed init stores -1, which fails this check,
        // so every later call tries loading and init again.
        if (rate > 0) return@synchronized true
        try {
            if (!hostLibLoaded) {
                System.loadLibrary("fmd_espeak")
            }
            // With no dataParent, c must be non-null. A null c throws here, the catch turns that
            // into false, and rate becomes -1.
            val parent = dataParent ?: install(c!!)
            rate = EspeakNative.init(parent.absolutePath)
            rate > 0
        } catch (_: Throwable) { rate = -1; false }
    }

    /** "ar" for Arabic text, "en-us" otherwise, plus the chosen variant unless it is blank. */
    fun voiceFor(text: String, variant: String): String {
        val base = if (LtNorm.isArabic(text)) "ar" else "en-us"
        return if (variant.isBlank()) base else "$base+$variant"
    }

    /** Synthesize [text] into [sink] (native loop). Returns -1 when the engine is not ready. */
    fun synth(text: String, variant: String, wpm: Int, pitch: Int, sink: EspeakNative.Sink): Int =
        synchronized(lock) {
            if (rate <= 0) return@synchronized -1
            // The flag is cleared at the start of each synthesis, so a stop() made before this
            // point does not cancel the new utterance.
            stopped = false
            // Out-of-range settings are clamped, not rejected: wpm 600 becomes 450 and pitch 120
            // becomes 99.
            EspeakNative.speak(voiceFor(text, variant), text, wpm.coerceIn(80, 450), pitch.coerceIn(0, 99)) { pcm, n ->
                if (stopped) false else sink.onAudio(pcm, n)
            }
        }

    val sampleRate: Int get() = rate

    /** Streaming play: chunks go to an AudioTrack as they are generated (first-frame latency). */
    fun play(c: Context, text: String, variant: String, wpm: Int, pitch: Int,
             attrs: AudioAttributes): Boolean {
        if (!ready(c)) return false
        val sr = rate
        val chMask = AudioFormat.CHANNEL_OUT_MONO
        val enc = AudioFormat.ENCODING_PCM_16BIT
        val min = AudioTrack.getMinBufferSize(sr, chMask, enc)
        val bufBytes = pcmBufferBytes(min, sr)
        val t = try {
            AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(AudioFormat.Builder().setSampleRate(sr).setEncoding(enc).setChannelMask(chMask).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(bufBytes)
                .apply { setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY) }
                .build()
        } catch (_: Exception) { return false }
        if (t.state != AudioTrack.STATE_INITIALIZED) { t.release(); return false }
        track = t
        var total = 0L
        var playing = false
        val t0 = System.nanoTime()
        return try {
            // This callback runs inside synth while it holds lock, so play keeps the lock for the
            // whole utterance. stop() never takes the lock, which lets it interrupt. Returning
            // false ends the native loop.
            val result = synth(text, variant, wpm, pitch) { pcm, n ->
                if (stopped) return@synth false
                t.write(pcm, 0, n)
                total += n
                // Playback starts only once the first chunk is queued, so the track never starts
                // empty. The latency is measured from before synthesis began.
                if (!playing) { t.play(); playing = true; lastFirstAudioMs = (System.nanoTime() - t0) / 1_000_000 }
                !stopped
            }
            if (playing && !stopped) {
                // Block until the tail has actually played out (bounded by a deadline).
                val deadline = System.currentTimeMillis() + total * 1000 / sr + 1000
                while (!stopped && t.playbackHeadPosition < total && System.currentTimeMillis() < deadline)
                    Thread.sleep(30)
            }
            result >= 0
        } catch (_: Exception) { false } finally {
            // stop() can throw on a track in a bad state, but release and clearing track must
            // still happen.
            try { t.stop() } catch (_: Exception) {}
            t.release()
            track = null
        }
    }

    /** Burst-stop: native synth loop aborts via its callback; in-flight AudioTrack audio flushed. */
    fun stop() {
        // Set the flag first so any callback still running returns false and the synthesis ends.
        stopped = true
        try { EspeakNative.stop() } catch (_: Throwable) {}
        try { track?.pause(); track?.flush() } catch (_: Exception) {}
    }
}

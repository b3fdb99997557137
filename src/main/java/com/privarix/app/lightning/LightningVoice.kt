package com.privarix.app.lightning

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.privarix.app.interop.ReaderLink
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Lightning's voice: speaks a reply with the engine [LtVoicePlan] resolves and falls back along
 * its steps (cloud PCM/MP3, the phone's TTS, eSpeak, the screen reader). Story lines tagged with
 * [voice:…] are spoken in their character's voice. A [Capture] set on the voice renders into
 * memory or a file instead of playing (the mic-cue clips).
 */
class LightningVoice(private val c: Context, val s: LightningSettings) {

    /** Rendered audio of one utterance: PCM with its rate, MP3 bytes, or a WAV written to [file]. */
    class Capture(val file: File) {
        val pcm = ByteArrayOutputStream()
        @Volatile var rate = 0
        @Volatile var mp3: ByteArray? = null
        @Volatile var wavFile = false
    }

    /** Streaming 16-bit mono PCM output; writes go to the capture while one is set. */
    inner class PcmPlayer {
        private var track: AudioTrack? = null
        private var rate = 0
        private var written = 0L
        private var playing = false
        private var odd: Byte? = null

        fun open(rate: Int, speed: Float) {
            val cap = capture
            if (cap != null) { cap.rate = rate; this.rate = rate; return }
            if (track != null && this.rate == rate) return
            drain()
            release()
            val mask = AudioFormat.CHANNEL_OUT_MONO
            val enc = AudioFormat.ENCODING_PCM_16BIT
            val t = AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setEncoding(enc).setChannelMask(mask).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(pcmBufferBytes(AudioTrack.getMinBufferSize(rate, mask, enc), rate))
                .build()
            if (speed != 1f) try { t.playbackParams = PlaybackParams().setSpeed(speed) } catch (_: Exception) {}
            track = t; this.rate = rate; written = 0; playing = false
            pcmTrack = t
        }

        fun write(pcm: ByteArray) {
            capture?.let { it.pcm.write(pcm); return }
            val t = track ?: return
            // Whole 16-bit frames only; an odd byte waits for the next chunk.
            val b = odd?.let { byteArrayOf(it) + pcm } ?: pcm
            val n = b.size and 1.inv()
            odd = if (n < b.size) b[n] else null
            if (n == 0) return
            t.write(b, 0, n)
            written += n
            // Playback starts once the pre-buffer is queued, so the start does not stutter.
            if (!playing && written >= rate * 2L * LtVoicePrebuffer.MS / 1000) { t.play(); playing = true }
        }

        /** Plays [input] to its end or until stopped; [onFirst] runs at the first audio. */
        fun stream(input: InputStream, rate: Int, speed: Float, onFirst: () -> Unit) {
            open(rate, speed)
            val buf = ByteArray(4096)
            var first = true
            while (!stopped) {
                val n = input.read(buf)
                if (n < 0) break
                if (n == 0) continue
                if (first) { first = false; onFirst() }
                write(buf.copyOf(n))
            }
        }

        /** Waits until what was written has played (bounded by its length plus a second). */
        fun drain() {
            val t = track ?: return
            if (written == 0L) return
            if (!playing) { t.play(); playing = true }
            val frames = written / 2
            val deadline = System.currentTimeMillis() + frames * 1000 / rate.coerceAtLeast(1) + 1000
            while (!stopped && t.playbackHeadPosition < frames && System.currentTimeMillis() < deadline)
                Thread.sleep(20)
        }

        fun release() {
            val t = track ?: return
            track = null
            if (pcmTrack === t) pcmTrack = null
            try { t.stop() } catch (_: Exception) {}
            t.release()
        }
    }

    @Volatile var spoke = false
    @Volatile var stopped = false
    @Volatile var lastError: LtError? = null
    /** ms from the request to the first audio of the last utterance; -1 until known. */
    @Volatile var lastFirstAudioMs = -1L
    /** The cloud audio being played, closed by [stop]. */
    @Volatile var current: LtTts.Audio? = null
    /** The MP3 player while one plays. */
    @Volatile var player: MediaPlayer? = null
    @Volatile var capture: Capture? = null
    /** The story character speaking now; null for the narrator. */
    @Volatile var cast: LtCast.Voice? = null
    /** Picks the cloud voice per (engine, lang) instead of the saved one when it answers non-null. */
    @Volatile var voiceOverride: ((String, String) -> String?)? = null

    val attrs: AudioAttributes = AudioAttributes.Builder()
        .setUsage(if (s.assistAudioChannel == "a11y") AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY
                  else AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()

    @Volatile private var pcmTrack: AudioTrack? = null
    @Volatile private var tts: TextToSpeech? = null
    private var ttsPkg = ""
    private var ttsReady: CompletableDeferred<Boolean>? = null
    private val castBook = LtCast.Cast()

    fun langOf(text: String): String = if (LtNorm.isArabic(text)) "ar" else "en"

    /** The voice-style hint of the current tone for engines that take one. */
    fun styleNow(): String = LtStyle.voiceStyle(s.style())

    /** Time the first cloud audio may take before the slow-switch engine takes over; null = no limit. */
    fun slowLimitMs(id: String): Long? =
        s.slowSwitch.takeIf { it.isNotBlank() && it != id }?.let { s.slowMs.toLong() }

    /** The engine a reply starts with. */
    private fun resolved(): String = LtVoicePlan.resolve(s.voice, s.edition, s.hasEleven)

    private fun keyedCloud(): List<String> = LtVoicePlan.CLOUD_ORDER.filter { id ->
        if (id == "eleven") s.hasEleven else LtTts.engine(id)?.let { s.ttsHasKey(it) } == true
    }

    /** Speaks [text] (story voice tags honoured) and returns when it has been spoken or stopped. */
    suspend fun speak(text: String) {
        stopped = false; spoke = false; lastError = null; lastFirstAudioMs = -1
        val segs = LtCast.parse(text)
        spoke = if (segs.any { it.char != null }) speakCast(segs) else speakSteps(LtCast.strip(text))
    }

    /** The phone's own TTS only (earcons, short notices). */
    suspend fun phoneOnly(text: String): Boolean {
        stopped = false; lastError = null; lastFirstAudioMs = -1
        spoke = engineSpeak(LtVoicePlan.PHONE, text)
        return spoke
    }

    /** One engine only, without fallback (voice tests and samples). */
    suspend fun engineOnly(engine: String, text: String): Boolean {
        stopped = false; lastError = null; lastFirstAudioMs = -1
        spoke = engineSpeak(if (engine == LtVoicePlan.AUTO) resolved() else engine, text)
        return spoke
    }

    private suspend fun speakSteps(raw: String): Boolean {
        val text = LtNorm.forSpeech(raw)
        if (text.isBlank()) return true
        val first = resolved()
        val readerOn = try { ReaderLink.running(c) } catch (_: Exception) { false }
        val steps = LtVoicePlan.steps(first, readerOn, s.viaReader, s.slowSwitch, keyedCloud())
        if (LtVoicePlan.silenceReader(steps, readerOn)) {
            try { ReaderLink.runAction(c, "STOP_SPEECH") } catch (_: Exception) {}
        }
        for (id in steps) {
            if (stopped) return true
            if (engineSpeak(id, text)) {
                if (LtVoicePlan.fellBack(first, id)) {
                    LtUsage.add("voice", "$first -> $id (${lastError?.let { LtVoicePlan.why(it) } ?: "other"})")
                }
                return true
            }
            lastError?.let { LtUsage.add("voice", "$id failed: ${it.message}") }
        }
        return false
    }

    /** A story: the narration in the chosen voice, each character in its own cast voice. */
    private suspend fun speakCast(segs: List<LtCast.Seg>): Boolean {
        val voices = segs.map { sg -> sg.char?.let { castBook.voiceFor(it, sg.kind ?: LtCast.Kind.MAN) } }
        if (resolved() == LtVoicePlan.PHONE) {
            val engine = phoneEngine() ?: return speakSteps(LtCast.strip(segs.joinToString(" ") { it.text }))
            val ok = Ref.BooleanRef().apply { element = true }
            val items = segs.mapIndexed { i, sg -> LtNorm.forSpeech(sg.text) to voices[i] }
            speakCastQueuedOk(engine, "cast_${items.size - 1}", items, this, s.ttsSpeed(LtVoicePlan.PHONE), ok)
            return ok.element || stopped
        }
        var any = false
        try {
            for ((i, sg) in segs.withIndex()) {
                if (stopped) break
                cast = voices[i]
                any = speakSteps(sg.text) || any
            }
        } finally {
            cast = null
        }
        return any
    }

    /** Speaks [text] with one engine; false (with [lastError]) when it could not. */
    private suspend fun engineSpeak(id: String, text: String): Boolean = try {
        when (id) {
            LtVoicePlan.READER -> ReaderLink.speak(c, text, false) == ReaderLink.RES_DONE
            LtVoicePlan.PHONE -> speakPhone(text)
            LtVoicePlan.ESPEAK -> speakEspeak(text)
            "sherpa" -> {
                lastError = LtError(LtError.Kind.FORMAT,
                    if (LtSherpa.modelFor(c, langOf(text)) == null || !LtSherpa.libInstalled(c)) "sherpa: not installed"
                    else "sherpa: engine not available")
                false
            }
            "eleven" -> speakEleven(text)
            else -> if (LtTts.isHttp(id)) withContext(Dispatchers.IO) {
                coroutineScope { LightningVoiceHttpOnly(id, this@LightningVoice, text)(this) }
            } else {
                lastError = LtError(LtError.Kind.FORMAT, "no voice engine $id"); false
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: LtError) {
        lastError = e; false
    } catch (e: Exception) {
        lastError = LtError(LtError.Kind.FORMAT, "$id ${e.javaClass.simpleName}"); false
    }

    private suspend fun speakEleven(text: String): Boolean {
        val key = s.eleven()
        if (key.isNullOrBlank()) { lastError = LtError(LtError.Kind.NO_KEY, "ElevenLabs"); return false }
        withContext(Dispatchers.IO) {
            // Raw PCM first; an account whose plan refuses the PCM format gets MP3.
            try {
                elevenPlayback(this@LightningVoice, text, key, true)
            } catch (e: LtError) {
                if (e.kind != LtError.Kind.FORMAT) throw e
                elevenPlayback(this@LightningVoice, text, key, false)
            }
        }
        return true
    }

    /** Plays raw 22.05 kHz PCM from ElevenLabs. */
    suspend fun playPcm(input: InputStream) {
        val player = PcmPlayer()
        val played = Ref.BooleanRef()
        val sink = PcmChunkWriter(this, System.nanoTime(), player, played)
        try {
            OpenPlayerAtRate(player)(Eleven.PCM_RATE)
            val buf = ByteArray(4096)
            while (true) {
                val n = input.read(buf)
                if (n < 0 || !sink(buf.copyOf(n))) break
            }
            player.drain()
        } finally {
            player.release()
        }
    }

    /** Plays an MP3 stream (or keeps its bytes when capturing). */
    suspend fun playMp3(input: InputStream) {
        capture?.let { it.mp3 = readMp3Bytes(input); return }
        val f = File.createTempFile("lt", ".mp3", c.cacheDir)
        copyMp3ToFile(f, input)
        if (stopped) { f.delete(); return }
        withContext(Dispatchers.Main) { startMp3Playback(this@LightningVoice, f) }
    }

    private suspend fun speakEspeak(text: String): Boolean = withContext(Dispatchers.IO) {
        if (!LtEspeak.ready(c)) {
            lastError = LtError(LtError.Kind.FORMAT, "espeak: engine not available")
            return@withContext false
        }
        val cap = capture
        if (cap != null) {
            cap.rate = LtEspeak.sampleRate
            LtEspeak.synth(text, s.espeakVariant, s.espeakRate, s.espeakPitch) { pcm, n ->
                for (i in 0 until n) { cap.pcm.write(pcm[i].toInt()); cap.pcm.write(pcm[i].toInt() shr 8) }
                true
            } >= 0
        } else {
            val ok = LtEspeak.play(c, text, s.espeakVariant, s.espeakRate, s.espeakPitch, attrs)
            lastFirstAudioMs = LtEspeak.lastFirstAudioMs
            if (!ok) lastError = LtError(LtError.Kind.FORMAT, "espeak: no audio")
            ok
        }
    }

    /** The phone's TTS engine (the chosen package), created once and awaited until ready. */
    private suspend fun phoneEngine(): TextToSpeech? {
        val pkg = s.phoneEngine
        var ready = ttsReady
        if (tts == null || ready == null || ttsPkg != pkg) {
            tts?.let { old -> try { old.shutdown() } catch (_: Exception) {} }
            val r = CompletableDeferred<Boolean>()
            tts = withContext(Dispatchers.Main) {
                TextToSpeech(c.applicationContext, { st -> r.complete(st == TextToSpeech.SUCCESS) }, pkg.ifBlank { null })
            }
            ttsPkg = pkg; ttsReady = r; ready = r
        }
        if (withTimeoutOrNull(8000) { awaitEngineReady(ready) } != true) {
            lastError = LtError(LtError.Kind.FORMAT, "phone TTS not ready")
            tts?.let { try { it.shutdown() } catch (_: Exception) {} }
            tts = null; ttsReady = null
            return null
        }
        return tts
    }

    private suspend fun speakPhone(text: String): Boolean {
        val engine = phoneEngine() ?: return false
        val lang = langOf(text)
        engine.setLanguage(Locale(lang)).let { if (it < 0) engine.setLanguage(Locale.getDefault()) }
        s.phoneVoice(lang).takeIf { it.isNotBlank() }?.let { want ->
            try { voicesOf(engine).firstOrNull { it.name == want }?.let { engine.voice = it } } catch (_: Exception) {}
        }
        applyCastVoice(engine, lang, cast)
        engine.setSpeechRate(s.ttsSpeed(LtVoicePlan.PHONE) * (cast?.speed ?: 1f))
        engine.setPitch(cast?.pitch ?: 1f)
        val ok = Ref.BooleanRef().apply { element = true }
        phoneSpeak(engine, this, text, ok)
        if (!ok.element) lastError = LtError(LtError.Kind.FORMAT, "phone TTS failed")
        return ok.element
    }

    /** The installed voices of [engine] (network voices included, uninstalled ones left out). */
    fun voicesOf(engine: TextToSpeech): List<Voice> =
        engine.voices.orEmpty().filter { v -> v.features.orEmpty().none { it == "notInstalled" } }

    /** Sets the phone voice of a story character for [lang]; the narrator (null) keeps the current one. */
    fun applyCastVoice(engine: TextToSpeech, lang: String, v: LtCast.Voice?) {
        if (v == null) return
        try {
            val mine = voicesOf(engine).filter { it.locale.language == lang }
            val name = LtCast.pickPhoneVoice(mine.map { it.name }, engine.voice?.name, v.kind, v.idx) ?: return
            mine.firstOrNull { it.name == name }?.let { engine.voice = it }
        } catch (_: Exception) {
        }
    }

    /** What the cached mic-cue clips depend on: the voice that renders them, then the language. */
    fun cueSignature(lang: String): String {
        val id = resolved()
        val v = when (id) {
            LtVoicePlan.PHONE -> s.phoneEngine + "/" + s.phoneVoice(lang)
            LtVoicePlan.ESPEAK -> s.espeakVariant
            "eleven" -> s.voiceId
            else -> s.ttsVoice(id, lang).orEmpty()
        }
        return "$id:$v|$lang|${s.ttsSpeed(id)}"
    }

    /** Renders [text] with the chosen engine (or the next one that can) into [cap]. */
    suspend fun renderChosen(text: String, cap: Capture): Boolean {
        capture = cap
        stopped = false
        try {
            val steps = LtVoicePlan.steps(resolved(), false, false, "", keyedCloud())
            return steps.any { engineSpeak(it, text) }
        } finally {
            capture = null
        }
    }

    /** Opens the connection of the chosen cloud engine, or readies the phone TTS. */
    suspend fun warmUp() {
        val id = resolved()
        val e = LtTts.engine(id)
        if (e != null && LtTts.isHttp(id)) {
            val key = s.ttsKey(e) ?: return
            withContext(Dispatchers.IO) { LtTts.warmUp(id, key, LtTts.modelFor(e, s.ttsModelOf(id))) }
        } else if (id == LtVoicePlan.PHONE) warmPhone()
    }

    /** Creates the phone TTS ahead of the first reply. */
    suspend fun warmPhone() {
        phoneEngine()
        ttsReady?.let { withTimeoutOrNull(8000) { awaitWarmPhoneReady(it) } }
    }

    /** Stops whatever is speaking now. */
    fun stop() {
        stopped = true
        try { tts?.stop() } catch (_: Exception) {}
        try { player?.stop() } catch (_: Exception) {}
        current?.close()
        try { pcmTrack?.pause(); pcmTrack?.flush() } catch (_: Exception) {}
        LtEspeak.stop()
    }

    /** Stops and frees the engines. */
    fun release() {
        stop()
        try { tts?.shutdown() } catch (_: Exception) {}
        tts = null; ttsReady = null
        castBook.clear()
    }
}

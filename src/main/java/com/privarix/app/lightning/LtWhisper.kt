package com.privarix.app.lightning

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dictation through Groq's Whisper: records one utterance from the microphone (16 kHz mono PCM,
 * ended by silence) and transcribes it as WAV through the OpenAI-style transcription endpoint.
 */
object LtWhisper {

    const val RATE = 16000
    const val MODEL = "whisper-large-v3-turbo"
    private const val FRAME = 640            // 20 ms of 16-bit mono at 16 kHz
    private const val LOUD = 500              // mean absolute sample level that counts as speech
    private const val START_MS = 6000L        // no speech within this → empty recording
    private const val END_SILENCE_MS = 1200L  // this much quiet after speech ends the utterance
    private const val MAX_MS = 15_000L

    /** A transcript, or the error that kept it from coming. */
    class Result(val text: String?, val error: LtError? = null)

    fun url(base: String): String = "$base/audio/transcriptions"

    /** Records one utterance: null when the microphone cannot be opened, empty when no speech came. */
    @SuppressLint("MissingPermission")
    suspend fun record(): ByteArray? = withContext(Dispatchers.IO) {
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, FRAME * 10))
        } catch (_: Exception) { return@withContext null }
        if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); return@withContext null }
        val out = ByteArrayOutputStream()
        try {
            rec.startRecording()
            val buf = ByteArray(FRAME)
            var ms = 0L
            var heard = false
            var quiet = 0L
            while (ms < MAX_MS) {
                val n = rec.read(buf, 0, buf.size)
                if (n < 0) break
                if (n == 0) continue
                out.write(buf, 0, n)
                val frameMs = n / 2 * 1000L / RATE
                ms += frameMs
                if (level(buf, n) >= LOUD) { heard = true; quiet = 0 } else quiet += frameMs
                if (!heard && ms >= START_MS) return@withContext ByteArray(0)
                if (heard && quiet >= END_SILENCE_MS) break
            }
            if (heard) out.toByteArray() else ByteArray(0)
        } catch (_: Exception) {
            null
        } finally {
            try { rec.stop() } catch (_: Exception) {}
            rec.release()
        }
    }

    /** Mean absolute level of the 16-bit little-endian samples in [buf]. */
    private fun level(buf: ByteArray, n: Int): Int {
        var sum = 0L
        var i = 0
        while (i + 1 < n) {
            sum += kotlin.math.abs(((buf[i].toInt() and 0xFF) or (buf[i + 1].toInt() shl 8)).toShort().toInt())
            i += 2
        }
        return if (n < 2) 0 else (sum / (n / 2)).toInt()
    }

    /** 16 kHz mono 16-bit PCM as a WAV file. */
    fun wav(pcm: ByteArray): ByteArray = LtMicCue.wav(LtMicCue.pcmFromBytes(RATE, pcm))

    /** Sends [wav] for transcription; [lang] pins the language, [prompt] biases the spelling. */
    fun transcribe(key: String, wav: ByteArray, lang: String?, prompt: String? = null,
                   base: String = LtProviders.P.GROQ.base!!): Result {
        val boundary = "lt" + System.nanoTime()
        val body = ByteArrayOutputStream()
        fun field(name: String, value: String) = body.write(
            "--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
        field("model", MODEL)
        field("response_format", "json")
        field("temperature", "0")
        if (!lang.isNullOrBlank()) field("language", lang.take(2))
        if (!prompt.isNullOrBlank()) field("prompt", prompt)
        body.write(("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"audio.wav\"\r\n" +
            "Content-Type: audio/wav\r\n\r\n").toByteArray())
        body.write(wav)
        body.write("\r\n--$boundary--\r\n".toByteArray())
        val conn = try { URL(url(base)).openConnection() as HttpURLConnection } catch (e: IOException) {
            return Result(null, LtError(LtError.Kind.NET, e.javaClass.simpleName))
        }
        return try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $key")
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            if (code !in 200..299) return Result(null, LtTts.httpError(code, text))
            val said = try {
                JsonParser.parseString(text).asJsonObject.get("text")?.asString?.trim()
            } catch (_: Exception) { null }
            if (said.isNullOrBlank()) Result(null, LtError(LtError.Kind.EMPTY)) else Result(said)
        } catch (e: UnknownHostException) {
            Result(null, LtError(LtError.Kind.NET, "dns"))
        } catch (e: SocketTimeoutException) {
            Result(null, LtError(LtError.Kind.NET, "timeout"))
        } catch (e: IOException) {
            Result(null, LtError(LtError.Kind.NET, e.javaClass.simpleName))
        } finally {
            conn.disconnect()
        }
    }
}

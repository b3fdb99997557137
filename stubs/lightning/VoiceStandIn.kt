// Stand-in for the remote voice services Lightning speaks and listens through (the real ones can't
// be reached from here), on the loopback address. It answers only the calls the app makes, in the
// shapes it parses; a wrong key gets 401. Speech is a plain tone, 60 ms per letter of the text, and
// a transcript tells how much sound the audio it received holds ("<n> ms of speech").
// - Cartesia (base_cartesia = base): POST /tts/sse (SSE "chunk" events of base64 16-bit PCM at the
//   asked sample_rate, then "done"); GET /voices?language=xx (an array of id/name/language).
// - ElevenLabs (base_eleven = base): GET /v1/voices; POST /v1/text-to-speech/<voice>/stream with
//   output_format=pcm_22050 (raw PCM).
// - Gemini (base_gemini = geminiBase): POST /models/<m>:streamGenerateContent asking for AUDIO (SSE
//   inlineData PCM at 24 kHz); POST /models/<m>:generateContent with inline_data audio/wav (the
//   transcript as the candidate's text).
// - Groq Whisper (base_groq = groqBase): POST /audio/transcriptions, multipart with a WAV "file"
//   ({"text": transcript}).
package stubs.lightning

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

class VoiceStandIn(private val key: String) : AutoCloseable {

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val base: String get() = "http://${http.address.hostString}:${http.address.port}"
    val geminiBase: String get() = "$base/v1beta"
    val groqBase: String get() = "$base/openai/v1"

    /** Each request's path and the text it asked to speak or the transcript it got, in order. */
    val served = CopyOnWriteArrayList<Pair<String, String>>()

    init {
        http.createContext("/tts/sse") { ex -> if (ok(ex, bearer(ex))) cartesia(ex) }
        http.createContext("/voices") { ex -> if (ok(ex, bearer(ex))) {
            val lang = ex.requestURI.query.orEmpty().substringAfter("language=", "en").take(2)
            send(ex, JsonArray().apply { add(JsonObject().apply {
                addProperty("id", "standin-$lang"); addProperty("name", "Stand-in $lang"); addProperty("language", lang) }) }.toString())
        } }
        http.createContext("/v1/voices") { ex -> if (ok(ex, ex.requestHeaders.getFirst("xi-api-key"))) send(ex,
            """{"voices":[{"voice_id":"standin","name":"Stand-in","labels":{"language":"en","gender":"female"},"category":"premade"}]}""") }
        http.createContext("/v1/text-to-speech/") { ex -> if (ok(ex, ex.requestHeaders.getFirst("xi-api-key"))) {
            val text = json(ex).get("text").asString
            served += ex.requestURI.path to text
            val b = tone(text, 22050)
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        } }
        http.createContext("/v1beta/models/") { ex -> if (ok(ex, ex.requestHeaders.getFirst("x-goog-api-key"))) gemini(ex) }
        http.createContext("/openai/v1/audio/transcriptions") { ex -> if (ok(ex, bearer(ex))) {
            val body = ex.requestBody.readBytes()
            val riff = (0..body.size - 4).first { body[it] == 'R'.code.toByte() && String(body, it, 4) == "RIFF" }
            send(ex, JsonObject().apply { addProperty("text", heard(ex, body.copyOfRange(riff, body.size))) }.toString())
        } }
        http.start()
    }

    override fun close() = http.stop(0)

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun ok(ex: HttpExchange, k: String?): Boolean {
        if (k == key) return true
        val b = """{"error":{"message":"Invalid API key"}}""".toByteArray()
        ex.sendResponseHeaders(401, b.size.toLong()); ex.responseBody.use { it.write(b) }; return false
    }

    private fun json(ex: HttpExchange) = JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject

    private fun send(ex: HttpExchange, body: String, type: String = "application/json") {
        val b = body.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
    }

    /** 16-bit mono PCM: a 440 Hz tone, 60 ms per letter of [text]. */
    private fun tone(text: String, rate: Int): ByteArray {
        val n = text.count { it.isLetterOrDigit() } * rate * 60 / 1000
        val b = ByteArray(n * 2)
        for (i in 0 until n) {
            val v = (sin(2 * PI * 440 * i / rate) * 8000).toInt()
            b[2 * i] = v.toByte(); b[2 * i + 1] = (v shr 8).toByte()
        }
        return b
    }

    /** The transcript of a WAV: how many ms of it are louder than silence. */
    private fun heard(ex: HttpExchange, wav: ByteArray): String {
        val rate = (wav[24].toInt() and 0xff) or ((wav[25].toInt() and 0xff) shl 8) or ((wav[26].toInt() and 0xff) shl 16)
        var loud = 0
        for (i in 44 until wav.size - 1 step 2) if (abs(((wav[i].toInt() and 0xff) or (wav[i + 1].toInt() shl 8)).toShort().toInt()) > 500) loud++
        return "${loud * 1000L / rate} ms of speech".also { served += ex.requestURI.path to it }
    }

    private fun cartesia(ex: HttpExchange) {
        val req = json(ex)
        val text = req.get("transcript").asString
        served += ex.requestURI.path to text
        val pcm = tone(text, req.getAsJsonObject("output_format").get("sample_rate").asInt)
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { o ->
            pcm.toList().chunked(4800).forEach { c ->
                o.write("data: {\"type\":\"chunk\",\"data\":\"${Base64.getEncoder().encodeToString(c.toByteArray())}\"}\n\n".toByteArray())
            }
            o.write("data: {\"type\":\"done\"}\n\n".toByteArray())
        }
    }

    private fun gemini(ex: HttpExchange) {
        val req = json(ex)
        val parts = req.getAsJsonArray("contents").last().asJsonObject.getAsJsonArray("parts").map { it.asJsonObject }
        val audio = parts.firstNotNullOfOrNull { it.getAsJsonObject("inline_data") }
        if (audio != null) {
            val text = heard(ex, Base64.getDecoder().decode(audio.get("data").asString))
            return send(ex, """{"candidates":[{"content":{"role":"model","parts":[{"text":"$text"}]}}]}""")
        }
        val text = parts.joinToString(" ") { it.get("text").asString }
        served += ex.requestURI.path to text
        val data = Base64.getEncoder().encodeToString(tone(text, 24000))
        send(ex, """data: {"candidates":[{"content":{"parts":[{"inlineData":{"mimeType":"audio/L16;codec=pcm;rate=24000","data":"$data"}}]}}]}""" + "\n\n",
            "text/event-stream")
    }
}

/*
 * Calls a text-to-speech REST service to list voices and to open an audio stream, and holds no
 * mutable state. voices() sends a GET through LtHttp, maps failure status codes to LtError kinds,
 * and hands the response text to parseVoices(). For speech, the caller builds the JSON with body()
 * and passes it to openStream(). openStream() posts that JSON to the streamUrl() address with the
 * headers() set, and returns the open connection together with its input stream.
 */
package com.privarix.app.lightning

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException

/**
 * ElevenLabs REST: voices, streaming, body, headers.
 */
object Eleven {
    /**
     * Every URL-building method takes a base parameter that defaults to this value.
     */
    const val BASE = "https://api.elevenlabs.io"
    const val DEFAULT_VOICE = "JBFqnCBsd6RMkjVDRZzb"
    const val MODEL_MULTI = "eleven_multilingual_v2"
    const val MODEL_FLASH = "eleven_flash_v2_5"
    /**
     * Sample rate of the pcm_22050 format requested by streamUrl; keep the two in step.
     */
    const val PCM_RATE = 22050

    /**
     * detail is the comma-joined label text and can be empty.
     */
    data class Voice(val id: String, val name: String, val detail: String)

    fun voicesUrl(base: String = BASE): String = "$base/v1/voices"

    fun parseVoices(json: String): List<Voice> {
        val root = JsonParser.parseString(json).asJsonObject
        // A missing "voices" array yields an empty list; a non-object root makes Gson throw.
        val arr = root.getAsJsonArray("voices") ?: return emptyList()
        val out = ArrayList<Voice>()
        arr.forEach { el ->
            val o = el.asJsonObject
            // Entries without voice_id are skipped, because return@forEach moves on to the next
            // element.
            val id = o.get("voice_id")?.asString ?: return@forEach
            val labels = o.getAsJsonObject("labels")
            // Blank values are dropped, so language "en", accent "", gender "male" and category
            // "premade" give "en, male, premade"; without a labels object, only the category
            // remains.
            val parts = listOfNotNull(
                labels?.get("language")?.asString,
                labels?.get("accent")?.asString,
                labels?.get("gender")?.asString,
                o.get("category")?.asString,
            ).filter { it.isNotBlank() }
            val name = o.get("name")?.asString ?: id
            out.add(Voice(id, name, parts.joinToString(", ")))
        }
        // Sorting ignores case and is stable, so equal names keep the response order.
        return out.sortedBy { it.name.lowercase() }
    }

    @Throws(UnsupportedEncodingException::class)
    fun streamUrl(voice: String, pcm: Boolean, base: String = BASE): String {
        // A blank voice falls back to DEFAULT_VOICE; URLEncoder form-encodes, so a space becomes
        // "+".
        val v = if (voice.isBlank()) DEFAULT_VOICE else voice
        val vEnc = URLEncoder.encode(v, "UTF-8")
        // Example: voice "abc" with pcm true gives base +
        // "/v1/text-to-speech/abc/stream?output_format=pcm_22050".
        val fmt = if (pcm) "pcm_22050" else "mp3_44100_64"
        return "$base/v1/text-to-speech/$vEnc/stream?output_format=$fmt"
    }

    fun body(text: String, model: String, stability: Float, speed: Float, lang: String?): String {
        val o = JsonObject()
        o.addProperty("text", text)
        o.addProperty("model_id", model)
        // language_code wird nur fuer das Flash-Modell gesendet
        if (model == MODEL_FLASH && !lang.isNullOrBlank()) o.addProperty("language_code", lang)
        val vs = JsonObject()
        // Values are clamped: stability to 0..1 and speed to 0.7..1.2, so a speed of 1.5 is sent
        // as 1.2. similarity_boost is fixed at 0.75.
        vs.addProperty("stability", stability.coerceIn(0f, 1f))
        vs.addProperty("similarity_boost", 0.75)
        vs.addProperty("speed", speed.coerceIn(0.7f, 1.2f))
        o.add("voice_settings", vs)
        return o.toString()
    }

    /**
     * Only openStream uses these; voices() sends just the key header.
     */
    fun headers(key: String): Map<String, String> = mapOf(
        "xi-api-key" to key,
        "Content-Type" to "application/json; charset=utf-8",
        "Accept" to "*/*",
    )

    /**
     * Stimmen-Liste laden; wirft LtError bei fehlendem Key oder Nicht-2xx-Antwort.
     */
    @Throws(LtError::class)
    fun voices(key: String?, base: String = BASE): List<Voice> {
        if (key.isNullOrBlank()) throw LtError(LtError.Kind.NO_KEY)
        val r = LtHttp.request(voicesUrl(base), "GET", mapOf("xi-api-key" to key), null)
        // 401 and 403 map to KEY, 429 to QUOTA, and anything else to HTTP with the code and the
        // extracted message.
        if (r.code !in 200..299) {
            if (r.code == 401 || r.code == 403) throw LtError(LtError.Kind.KEY, "${r.code}")
            if (r.code == 429) throw LtError(LtError.Kind.QUOTA)
            throw LtError(LtError.Kind.HTTP, "${r.code} ${LtHttp.errorMessage(r.body)}")
        }
        return parseVoices(r.body)
    }

    /**
     * Oeffnet den TTS-Stream (PCM oder MP3); Fehler werden als LtError geworfen.
     */
    fun openStream(key: String, voice: String, body: String, pcm: Boolean, base: String = BASE)
        : Pair<HttpURLConnection, InputStream> {
        val conn = URL(streamUrl(voice, pcm, base)).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 10000
            conn.readTimeout = 20000
            conn.doOutput = true
            headers(key).forEach { (k, v) -> conn.setRequestProperty(k, v) }
            // Writing the body and then reading responseCode sends the request and waits for the
            // status, within the 10 s connect and 20 s read timeouts.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code !in 200..299) {
                // A null errorStream becomes "", which is passed to errorMessage.
                val msg = LtHttp.errorMessage(
                    conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                )
                // The connection is closed before throwing, so a failed call leaves the caller
                // nothing to release.
                conn.disconnect()
                when {
                    code == 401 -> throw LtError(LtError.Kind.KEY, "401")
                    code == 429 -> throw LtError(LtError.Kind.QUOTA, "429")
                    // Any message containing "format", ignoring case, gives FORMAT; otherwise 403
                    // gives KEY and other codes give HTTP. Example: 422 with "bad output_format"
                    // gives FORMAT. 401 is always KEY, whatever the message says.
                    code == 400 || code == 403 || code == 422 -> {
                        val k = when {
                            msg.contains("output_format", true) || msg.contains("format", true) -> LtError.Kind.FORMAT
                            code == 403 -> LtError.Kind.KEY
                            else -> LtError.Kind.HTTP
                        }
                        throw LtError(k, "$code $msg")
                    }
                    else -> throw LtError(LtError.Kind.HTTP, "$code $msg")
                }
            }
            // On success the caller owns both objects and must close the stream and disconnect.
            return conn to conn.inputStream
        } catch (e: LtError) {
            throw e
        } catch (e: UnknownHostException) {
            conn.disconnect(); throw LtError(LtError.Kind.NET, "dns")
        } catch (e: IOException) {
            // Other I/O failures become NET tagged with the class name, for example
            // "SocketTimeoutException".
            conn.disconnect(); throw LtError(LtError.Kind.NET, e.javaClass.simpleName)
        }
    }
}

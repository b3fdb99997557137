package com.privarix.app.lightning

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * Lightning TTS engine contract: the engine table, voice and model pickers, the
 * model-fallback policy, the per-model quota cool-down, request building, the
 * streaming HTTP call and the text chunking, all keyed by engine id.
 * Requests are plain data (url/headers/body + Fmt).
 */
object LtTts {

  const val CARTESIA_VERSION = "2026-08-14"

  /** One HTTP call, fully described: method is always POST. */
  class Req(
    val url: String,
    val headers: Map<String, String>,
    val body: String,
    val fmt: Fmt,
    /** PCM sample rate; Gemini streams override it from the response mimeType. */
    val rate: Int = 24000,
    val jsonField: String = "",
    /** The request itself asked the provider for the selected speed. */
    val nativeSpeed: Boolean = false,
  ) {
    /**
     * Masks the key query parameter, so a query-key Gemini URL can be logged. Headers and body are
     * never printed.
     */
    override fun toString(): String =
      "Req(${url.replace(Regex("([?&]key=)[^&]+"), "$1…")}, $fmt)"
  }

  /** How to turn the response into a PCM byte stream. */
  enum class Fmt { PCM, GEMINI_SSE, CARTESIA_SSE }

  enum class Kind { CLOUD, OFFLINE }

  // One named voice. id is what the API takes; name is for display; lang is the
  // language code the voice fits; empty = any.
  data class Voice(val id: String, val name: String, val lang: String)

  // One engine row: the single source for engine/voice/model resolution and the
  // request builder.
  data class Engine(
    val id: String, val kind: Kind, val brand: String, val arabic: Boolean,
    val tested: Boolean,
    /** Key provider; null for engines that need no key. */
    val provider: KeyShare.P? = null,
    val models: List<String> = emptyList(),
    val voices: List<Voice> = emptyList(),
    /** Voice ids come from the provider's live voice list, so any saved id is accepted. */
    val voiceList: Boolean = false,
    val nativeSpeed: Boolean = false,
    val maxChars: Int = 1200,
    val english: Boolean = true,
  )

  /** Settings for one synthesis request. */
  data class Cfg(
    val key: String,
    val secret: String = "",
    val region: String = "",
    val model: String = "",
    val voice: String = "",
    val speed: Float = 1.0f,
    val lang: String = "ar",
    val nowMs: Long = System.currentTimeMillis(),
    /** Send the Gemini key as a URL query parameter instead of a header. */
    val queryKey: Boolean = false,
    val style: String = "",
    /** The service's address when its `base_<id>` setting points elsewhere; "" = its own. */
    val base: String = "",
  ) {
    /**
     * Leaves out key, secret and region.
     */
    override fun toString(): String = "Cfg($model, $voice, $lang)"
  }

  /** A streaming PCM response; closing it also drops the connection. */
  class Audio(val rate: Int, val input: InputStream, private val conn: HttpURLConnection? = null) : Closeable {
    /** Time of the first audio byte; -1 until set. */
    var firstByteMs = -1L

    override fun close() {
      try {
        input.close()
      } catch (_: Exception) {
      }
      try {
        conn?.disconnect()
      } catch (_: Exception) {
      }
    }

    /** Closes the stream but leaves the connection alone. */
    fun finish() {
      // Unlike close(), skips disconnect(), so the underlying connection is not torn down and may
      // be reused.
      try {
        input.close()
      } catch (_: Exception) {
      }
    }
  }

  /** Reads Gemini or Cartesia server-sent events and exposes the decoded PCM as a byte stream. */
  class GeminiSse(src: InputStream, private val cartesia: Boolean = false, defaultRate: Int = 24000) : InputStream() {
    private var done = false
    private var pos = 0
    private val r: BufferedReader = src.bufferedReader()
    private var buf = ByteArray(0)
    var rate: Int = defaultRate
      private set

    /** Blocks until the first audio arrives; returns the sample rate. */
    fun awaitFirst(): Int {
      if (!fill()) throw LtError(LtError.Kind.EMPTY, "no audio")
      return rate
    }

    /**
     * Refills only once buf is drained. It skips non-data lines and unparsable JSON, and throws on
     * an error object. Returns false at end of stream or after a Cartesia "done" once buf is
     * empty.
     */
    private fun fill(): Boolean {
      while (pos >= buf.size && !done) {
        val line = r.readLine()
        if (line == null) {
          done = true
          return false
        }
        if (!line.startsWith("data:")) continue
        val o = try {
          JsonParser.parseString(line.substring(5).trim()).asJsonObject
        } catch (_: Exception) {
          continue
        }
        o.get("error")?.takeIf { it.isJsonObject }?.asJsonObject?.let {
          throw LtError(LtError.Kind.HTTP, it.get("message")?.asString ?: "error")
        }
        val out = ByteArrayOutputStream()
        if (cartesia) {
          when (o.get("type")?.asString) {
            "done" -> done = true
            "chunk" -> o.get("data")?.takeIf { it.isJsonPrimitive }?.asString?.let {
              out.write(Base64.getDecoder().decode(it))
            }
            "error" -> throw LtError(LtError.Kind.HTTP, o.get("error")?.toString()?.take(160) ?: "error")
          }
        } else {
          o.getAsJsonArray("candidates")?.forEach { candidate ->
            val parts = candidate.asJsonObject.getAsJsonObject("content")?.getAsJsonArray("parts") ?: return@forEach
            parts.forEach { part ->
              val d = part.asJsonObject.getAsJsonObject("inlineData") ?: return@forEach
              d.get("mimeType")?.asString?.let { mt ->
                Regex("rate=(\\d+)").find(mt)?.groupValues?.get(1)?.toIntOrNull()?.let { rate = it }
              }
              d.get("data")?.asString?.let { out.write(Base64.getDecoder().decode(it)) }
            }
          }
        }
        // An event with no audio leaves the drained buffer in place, so the loop reads the next
        // line.
        if (out.size() > 0) {
          buf = out.toByteArray()
          pos = 0
        }
      }
      return pos < buf.size
    }

    /**
     * Masking to 0..255 keeps a 0xFF byte from reading as -1, which means end of stream.
     */
    override fun read(): Int = if (fill()) buf[pos++].toInt() and 0xff else -1

    override fun read(b: ByteArray, off: Int, len: Int): Int {
      // Per the InputStream contract, a zero-length read returns 0 without blocking.
      if (len == 0) return 0
      if (!fill()) return -1
      // Returns at most what one event decoded, so callers must loop for more.
      val n = minOf(len, buf.size - pos)
      System.arraycopy(buf, pos, b, off, n)
      pos += n
      return n
    }

    override fun close() {
      try {
        r.close()
      } catch (_: Exception) {
      }
    }
  }

  val GEMINI_VOICES = listOf(
    "Kore", "Puck", "Charon", "Zephyr", "Fenrir", "Leda", "Orus", "Aoede",
    "Callirrhoe", "Autonoe", "Enceladus", "Iapetus", "Umbriel",
    "Algieba", "Despina", "Erinome", "Algenib", "Rasalgethi", "Laomedeia",
    "Achernar", "Alnilam", "Schedar", "Gacrux", "Pulcherrima", "Achird",
    "Zubenelgenubi", "Vindemiatrix", "Sadachbia", "Sadaltager", "Sulafat",
  ).map { Voice(it, it, "") }

  // Cartesia voice roster: Arabic voices first (marked ar), then English.
  val CARTESIA_VOICES = listOf(
    "Raed" to "f9f9f472-6247-4403-9abe-616f7c407c63",
    "Reem" to "92f27ee5-d8b9-4c0a-a0c2-f401f6ab0a72",
    "Layan" to "64a941ac-07ac-462c-a81c-008e353dd83e",
    "Alia" to "0528c162-5439-4dde-a4b8-a3a9cb62edf5",
    "Huda" to "002622d8-19d0-4567-a16a-f99c7397c062",
    "Nour" to "fc923f89-1de5-4ddf-b93c-6da2ba63428a",
    "Youssef" to "9cbad5f7-fbf6-4416-a22f-1ecc75ad40a2",
    "Rania" to "98bf39ce-b44a-49d7-9794-fb9a9329fd11",
    "Fatima" to "731ace69-ee17-41bc-8c6f-665c9f1db95c",
    "Zain" to "40f9b5d1-bc79-43a6-b5cc-1c692b3b40d2",
    "Tariq" to "db873303-3a70-4d9d-867a-0d70a6377195",
    "Dina" to "218a8026-7a26-4dc5-9753-9e75dffe1ea6",
  ).map { Voice(it.second, it.first, "ar") } + listOf(
    "Daniel" to "47c38ca4-5f35-497b-b1a3-415245fb35e1",
    "Archie" to "ef191366-f52f-447a-a398-ed8c0f2943a1",
    "Jacqueline" to "9626c31c-bec5-4cca-baa8-f8ba9e84c8bc",
    "Jameson" to "a5136bf9-224c-4d76-b823-52bd5efcffcc",
    "Cathy" to "e8e5fffb-252c-436d-b842-8879b84445b6",
    "Henry" to "87286a8d-7ea7-4235-a41a-dd9fa6630feb",
    "Carson" to "86e30c1d-714b-4074-a1f2-1cb6b552fb49",
  ).map { Voice(it.second, it.first, "en") }

  /** The single engine table — everything engine-keyed reads this. Model lists
   *  are ordered; the user's choice leads the fallback chain. */
  val ENGINES = listOf(
    Engine("gemini", Kind.CLOUD, "Gemini TTS", arabic = true, tested = true,
      provider = KeyShare.P.GEMINI,
      models = listOf(
        "gemini-3.8-flash-lite-tts", "gemini-3.8-flash-tts",
        "gemini-2.5-flash-preview-tts", "gemini-2.5-pro-preview-tts",
      ),
      voices = GEMINI_VOICES),
    Engine("eleven", Kind.CLOUD, "ElevenLabs", arabic = true, tested = true,
      provider = KeyShare.P.ELEVEN, nativeSpeed = true),
    Engine("cartesia", Kind.CLOUD, "Cartesia Sonic", arabic = true, tested = true,
      provider = KeyShare.P.CARTESIA,
      models = listOf("sonic-3.6", "sonic-3.5", "sonic-3"),
      voices = CARTESIA_VOICES, voiceList = true, nativeSpeed = true,
      maxChars = 2_000),
    Engine("phone", Kind.OFFLINE, "Phone TTS", arabic = true, tested = true),
    Engine("espeak", Kind.OFFLINE, "eSpeak NG", arabic = true, tested = true),
    Engine("sherpa", Kind.OFFLINE, "sherpa-onnx Piper", arabic = true, tested = true,
      nativeSpeed = true))

  val IDS = ENGINES.map { it.id }

  // Model id -> time (ms) until which the model is treated as out of quota.
  private val exhausted = ConcurrentHashMap<String, Long>()

  fun engine(id: String?) = ENGINES.find { it.id == id }
  /**
   * eleven is cloud, but request() has no branch for it.
   */
  fun isHttp(id: String) = engine(id)?.let { it.kind == Kind.CLOUD && it.id != "eleven" } == true

  fun voiceFor(e: Engine, saved: String?, lang: String): String {
    // For live-list engines, any saved non-blank id is used as is, even if it is not in voices.
    if (e.voiceList && !saved.isNullOrBlank()) return saved
    val fits = e.voices.filter { it.lang == "" || it.lang == lang }
    // The order is: the saved voice if it fits lang, else the first fitting voice, else the first
    // voice, else "". For example, Cartesia with lang "fr" gets the first listed voice.
    return fits.find { it.id == saved }?.id ?: fits.firstOrNull()?.id ?: e.voices.firstOrNull()?.id ?: ""
  }

  /** The configured model when valid, else the first in the list. */
  fun modelFor(e: Engine, saved: String?) = e.models.find { it == saved } ?: e.models.firstOrNull() ?: ""

  /** Model fallback chain: configured choice first, the rest of the list
   *  after, duplicates collapsed. */
  fun modelChain(e: Engine, saved: String?): List<String> =
    (listOf(modelFor(e, saved)) + e.models).filter { it.isNotBlank() }.distinct()

  /** Statuses where the next model may accept the same request:
   *  only 400/404/500/502/503/504, and never a terms error. */
  fun nextModel(e: LtError) =
    e.kind == LtError.Kind.HTTP &&
      Regex("^(400|404|500|502|503|504)\\b").containsMatchIn(e.detail) &&
      !e.detail.contains("terms")

  /** The one-shot in-place retry trigger: a 503, or a quota error that reads as overload. */
  fun overloaded(e: LtError) =
    (e.kind == LtError.Kind.HTTP && e.detail.startsWith("503")) ||
      (e.kind == LtError.Kind.QUOTA && Regex("(?i)overload|resource.?exhausted|try again").containsMatchIn(e.detail))

  // ---- request building ------------------------------------------------

  /** Text sent to Gemini; the style is not applied. */
  fun geminiText(text: String, style: String): String = text

  /** The id-keyed request table; every request is a POST. */
  fun request(id: String, text: String, c: Cfg): Req = when (id) {
    "gemini" -> {
      // The key is URL-encoded, but the model id goes into the path unencoded.
      val url = c.base.ifEmpty { GEMINI_BASE } + "/models/${c.model}" +
        ":streamGenerateContent?alt=sse" +
        if (c.queryKey) "&key=" + URLEncoder.encode(c.key, "UTF-8") else ""
      // The key goes either in the header or in the query, never both.
      val headers = (if (c.queryKey) emptyMap() else mapOf("x-goog-api-key" to c.key)) +
        mapOf("Content-Type" to "application/json; charset=utf-8", "User-Agent" to UA)
      val body = json(
        "contents" to arr(json("parts" to arr(json("text" to geminiText(text, c.style))))),
        "generationConfig" to json(
          "responseModalities" to arr("AUDIO"),
          "speechConfig" to json("voiceConfig" to json("prebuiltVoiceConfig" to json("voiceName" to c.voice))),
        ),
      ).toString()
      Req(url, headers, body, Fmt.GEMINI_SSE)
    }
    "cartesia" -> {
      val headers = bearer(c.key) + mapOf("Cartesia-Version" to CARTESIA_VERSION)
      // Speed is clamped to 0.6..1.5, so 2.0 is sent as 1.5.
      val body = json(
        "model_id" to c.model, "transcript" to text,
        "voice" to c.voice, "language" to c.lang,
        "output_format" to json("container" to "raw", "encoding" to "pcm_s16le", "sample_rate" to 24000),
        "generation_config" to json("speed" to c.speed.coerceIn(0.6f, 1.5f)),
      ).toString()
      // The 24000 here must equal output_format.sample_rate above; decode trusts it.
      Req(c.base.ifEmpty { CARTESIA_BASE } + "/tts/sse", headers, body, Fmt.CARTESIA_SSE, 24000, nativeSpeed = true)
    }
    else -> throw LtError(LtError.Kind.FORMAT, "no HTTP voice engine $id")
  }

  // ---- transport -------------------------------------------------------

  /** User-Agent sent with every request. */
  private const val UA = "FutureMagicDroid-Lightning/1.5"

  private fun bearer(k: String) = mapOf(
    "Authorization" to "Bearer $k",
    "Content-Type" to "application/json; charset=utf-8",
    "User-Agent" to UA)

  const val GEMINI_BASE = "https://generativelanguage.googleapis.com/v1beta"
  const val CARTESIA_BASE = "https://api.cartesia.ai"

  fun cartesiaVoicesUrl(base: String = CARTESIA_BASE) = "$base/voices?limit=100"

  /** Parse the Cartesia voices-endpoint response into its Arabic and English
   *  voices, Arabic first; any malformed response yields an empty list. */
  fun parseCartesiaVoices(json: String): List<Voice> = try {
    val root = JsonParser.parseString(json)
    // Accepts a bare array or an object with a data array. Any other shape either gives an empty
    // array or throws and yields emptyList.
    val arr = if (root.isJsonArray) root.asJsonArray
    else root.asJsonObject.getAsJsonArray("data") ?: JsonArray()
    val voices = arr.mapNotNull { e ->
      val item = e.asJsonObject
      val id = item["id"]?.asString ?: return@mapNotNull null
      // The language is cut to two letters, so a regional code like "ar-EG" counts as "ar". Items
      // with no language are dropped.
      val lang = item["language"]?.asString?.take(2) ?: return@mapNotNull null
      if (lang != "ar" && lang != "en") return@mapNotNull null
      Voice(id, item["name"]?.asString ?: id, lang)
    }
    // The second key is constant, and sortedWith is stable, so voices keep API order within each
    // language.
    voices.sortedWith(compareBy({ if (it.lang == "ar") 0 else 1 }, { 0 }))
  } catch (_: Exception) {
    emptyList()
  }

  fun cartesiaVoices(key: String, base: String = CARTESIA_BASE): List<Voice> {
    val all = mutableListOf<Voice>()
    for (lang in listOf("ar", "en")) {
      val r = LtHttp.request(
        "${cartesiaVoicesUrl(base)}&language=$lang",
        "GET",
        mapOf("Authorization" to "Bearer $key", "Cartesia-Version" to CARTESIA_VERSION, "User-Agent" to UA),
        null,
      )
      // A failure on the second language discards the voices already fetched for the first.
      if (r.code !in 200..299) throw httpError(r.code, r.body)
      all += parseCartesiaVoices(r.body)
    }
    // distinctBy keeps the first occurrence of each id.
    return all.distinctBy { it.id }.sortedWith(compareBy({ if (it.lang == "ar") 0 else 1 }, { 0 }))
  }

  /** Splits a paragraph into speech pieces: a short head (at least ~30 chars,
   *  cut near [first] when too long) so audio can start early, then the rest
   *  in chunks of at most min([max], [rest]). */
  fun speechPieces(text: String, max: Int, first: Int = 90, rest: Int = 240): List<String> {
    val all = chunks(text, minOf(max, rest))
    // A blank text returns here, so sentences.first() below always has an element.
    if (all.isEmpty()) return all
    val sentences = Regex("(?<=[.!?\u061f\\n])\\s+").split(text.trim()).filter { it.isNotBlank() }
    var n = 1
    var head = sentences.first().trim()
    // Adds whole sentences until the head reaches 30 chars or the sentences run out.
    while (head.length < 30 && n < sentences.size) {
      val s = sentences[n].trim()
      head = text.trim().let { it.substring(0, it.indexOf(s, head.length) + s.length) }
      n++
    }
    // With first = 90, a head over 130 chars is cut after the last comma or semicolon (Latin or
    // Arabic) at 20..130. Otherwise it is cut at the last space before 90, if that is past 20.
    // Otherwise it is left whole.
    if (head.length > first + 40) {
      val cut = Regex("[\u060c,;\u061b]\\s").findAll(head).map { it.range.first + 1 }
        .lastOrNull { it in 20..first + 40 }
        ?: head.lastIndexOf(' ', first).takeIf { it > 20 }
        ?: head.length
      head = head.substring(0, cut).trim()
    }
    // When the head covers everything, the text is chunked by max alone, not by min(max, rest).
    if (head.length >= text.trim().length) return listOf(text.trim()).flatMap { chunks(it, max) }
    val tail = text.trim().substring(text.trim().indexOf(head) + head.length).trim()
    return listOf(head) + chunks(tail, minOf(max, rest))
  }

  fun streamsWhole(id: String) =
    setOf("gemini", "cartesia", "eleven", "openai", "azure", "polly", "deepgram").contains(id)

  /** Opens a throwaway GET to the engine's host so the connection is warm; failures are ignored. */
  fun warmUp(id: String, key: String, model: String) {
    val voice = engine(id)?.voices?.firstOrNull()?.id ?: ""
    // The host is taken from a real Req, so only ids that request() handles belong here. Other ids
    // throw FORMAT before the try.
    val host = request(id, "x", Cfg(key, region = "", model = model, voice = voice)).url
      .substringAfter("https://").substringBefore('/')
    val url = if (id == "gemini") "https://$host/v1beta/models/$model" else "https://$host/"
    val c = URL(url).openConnection() as HttpURLConnection
    try {
      c.connectTimeout = 5000
      c.readTimeout = 5000
      c.requestMethod = "GET"
      if (id == "gemini") c.setRequestProperty("x-goog-api-key", key)
      c.setRequestProperty("User-Agent", UA)
      // Reading the body, or the error body, to the end lets the connection be kept alive for the
      // real request.
      val stream = (if (c.responseCode < 400) c.inputStream else c.errorStream) ?: return
      stream.use { it.readBytes() }
    } catch (_: Exception) {
    }
  }

  /** Splits text at sentence and clause ends into pieces of at most [max] chars;
   *  overlong clauses are cut at a space, or hard at [max]. */
  fun chunks(text: String, max: Int): List<String> {
    val t = text.trim()
    if (t.length <= max) return if (t.isEmpty()) emptyList() else listOf(t)
    val out = mutableListOf<String>()
    val cur = StringBuilder()
    fun flush() {
      if (cur.isNotBlank()) out += cur.toString().trim()
      cur.setLength(0)
    }
    // Splits after sentence ends, newlines, and Latin or Arabic commas and semicolons, consuming
    // the whitespace.
    for (part in Regex("(?<=[.!?\u061f\\n])\\s+|(?<=[\u060c,;\u061b])\\s+").split(t)) {
      var p = part
      while (p.length > max) {
        flush()
        // For example, with max 240 a space at 200 cuts there, but a last space at 50 (not past
        // 80) forces a hard cut at 240.
        val cut = p.lastIndexOf(' ', max).takeIf { it > max / 3 } ?: max
        out += p.substring(0, cut).trim()
        p = p.substring(cut).trim()
      }
      // The +1 counts the joining space, so merged pieces never exceed max.
      if (cur.length + p.length + 1 > max) flush()
      if (cur.isNotEmpty()) cur.append(' ')
      cur.append(p)
    }
    flush()
    return out.filter { it.isNotBlank() }
  }

  /**
   * POST and return a streaming PCM [Audio] — or, on non-2xx, an [LtError] from
   * [httpError]; network failures become NET errors.
   * The body is decoded incrementally so playback can start before the network is done.
   */
  fun open(r: Req, connectMs: Int = 10_000, readMs: Int = 25_000): Audio {
    val conn = URL(r.url).openConnection() as HttpURLConnection
    try {
      conn.requestMethod = "POST"
      conn.connectTimeout = connectMs
      conn.readTimeout = readMs
      conn.doOutput = true
      r.headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
      conn.outputStream.use { it.write(r.body.toByteArray(Charsets.UTF_8)) }
      val code = conn.responseCode
      // On success the connection is handed to Audio, which disconnects on close. It is not
      // disconnected here.
      if (code in 200..299) return decode(r, conn.inputStream, conn)
      val msg = try {
        conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
      } catch (_: Exception) {
        ""
      }
      throw httpError(code, msg)
    } catch (e: LtError) {
      try {
        conn.disconnect()
      } catch (_: Exception) {
      }
      throw e
    } catch (e: UnknownHostException) {
      conn.disconnect()
      throw LtError(LtError.Kind.NET, "dns")
    } catch (e: SocketTimeoutException) {
      conn.disconnect()
      throw LtError(LtError.Kind.NET, "timeout")
    } catch (e: IOException) {
      conn.disconnect()
      throw LtError(LtError.Kind.NET, e.javaClass.simpleName)
    }
  }

  /** Classifies a non-2xx response: billing 403 → QUOTA, 401/403 → KEY,
   *  429/402 → QUOTA (with the advertised retry delay), else HTTP. */
  fun httpError(code: Int, body: String): LtError {
    val m = LtHttp.errorMessage(body).ifBlank { body.take(160) }
    // Checked before the plain 401/403 branch, so a billing-worded 403 becomes QUOTA, not KEY.
    return if (code == 403 && Regex("(?i)credits|spending limit|billing|quota").containsMatchIn(m)) {
      LtError(LtError.Kind.QUOTA, "$code $m".trim())
    } else if (code == 401 || code == 403) {
      LtError(LtError.Kind.KEY, "$code $m".trim())
    } else if (code == 429 || code == 402) {
      // For example, a body with "retryDelay": "37s" gives the detail "429 <msg> [retry 37s]",
      // which markExhausted parses.
      val retry = Regex("\"retryDelay\"\\s*:\\s*\"(\\d+)s\"").find(body)
        ?.let { " [retry ${it.groupValues[1]}s]" } ?: ""
      LtError(LtError.Kind.QUOTA, "$code $m$retry".trim())
    } else if (body.contains("terms")) {
      LtError(LtError.Kind.HTTP, "$code terms: $m")
    } else {
      LtError(LtError.Kind.HTTP, "$code $m".trim())
    }
  }

  /** Skips [model] until the error's retry delay (default 60 s, clamped) has passed. */
  fun markExhausted(model: String, e: LtError, nowMs: Long) {
    // Reads the "[retry Ns]" tag that httpError appends, defaulting to 60 s and clamped to
    // 30..93600 s. For example, 37 s gives nowMs + 37000, 5 s gives nowMs + 30000, and no tag
    // gives nowMs + 60000.
    val sec = Regex("\\[retry (\\d+)s]").find(e.detail)?.groupValues?.get(1)?.toLongOrNull() ?: 60L
    exhausted[model] = sec.coerceIn(30L, 93_600L) * 1000 + nowMs
  }

  /**
   * Expired entries stay in the map but count as usable once their time has passed.
   */
  fun usable(models: List<String>, nowMs: Long): List<String> =
    models.filter { (exhausted[it] ?: 0L) <= nowMs }

  fun clearExhausted() {
    exhausted.clear()
  }

  /** Opens [text] on the first model that answers: one short retry on overload,
   *  for Gemini one swap of the key transport on a KEY error, then the next model
   *  where the error allows it, all within [budgetMs]. */
  fun openWithFallback(
    id: String,
    text: String,
    c: Cfg,
    models: List<String> = listOf(c.model),
    openFn: (Req) -> Audio = { open(it) },
    pause: (Long) -> Unit = { Thread.sleep(it) },
    budgetMs: Long = Long.MAX_VALUE,
    now: () -> Long = { System.currentTimeMillis() },
  ): Pair<Audio, Cfg> {
    var last: LtError? = null
    val start = now()
    // An empty list falls back to c.model, and duplicates are dropped so no model is tried twice.
    val all = models.ifEmpty { listOf(c.model) }.distinct()
    // Quota parking applies only to Gemini models.
    val list = if (id == "gemini") usable(all, now()) else all
    if (list.isEmpty()) throw LtError(LtError.Kind.QUOTA, "all Gemini voice models are out of quota for now")
    for (m in list) {
      // The budget is checked only between models and only after a failure, so the first model is
      // always tried, and a single open may run past budgetMs.
      if (last != null && now() - start > budgetMs) throw last
      var cfg = c.copy(model = m)
      var retried = false
      var swapped = false
      while (true) {
        try {
          // Returns the cfg that worked, including its model and any flipped queryKey, so the
          // caller can reuse it.
          return openFn(request(id, text, cfg)) to cfg
        } catch (e: LtError) {
          last = e
          // At most one in-place retry per model, and only if the 700 ms pause still fits the
          // budget.
          if (overloaded(e) && !retried && now() - start + 700 <= budgetMs) {
            retried = true
            pause(700L)
            continue
          }
          // One flip between header key and query key per model. cfg is rebuilt from c for each
          // model, so a flip does not carry over.
          if (id == "gemini" && e.kind == LtError.Kind.KEY && !swapped) {
            swapped = true
            cfg = cfg.copy(queryKey = !cfg.queryKey)
            continue
          }
          // Gemini quota errors that are not overload park the model and move on. Other Gemini
          // errors move on only when nextModel, overloaded or EMPTY allow it. Other engines never
          // fall back to another model.
          if (id == "gemini" && e.kind == LtError.Kind.QUOTA && !overloaded(e)) {
            markExhausted(m, e, now())
          } else if (id != "gemini" || (!nextModel(e) && !overloaded(e) && e.kind != LtError.Kind.EMPTY)) {
            throw e
          }
          break
        }
      }
    }
    throw last ?: LtError(LtError.Kind.FORMAT, "no model")
  }

  fun decode(r: Req, input: InputStream, conn: HttpURLConnection? = null): Audio = when (r.fmt) {
    Fmt.PCM -> Audio(r.rate, input, conn)
    Fmt.GEMINI_SSE -> {
      // Blocking for the first audio here makes an empty stream or an in-stream error throw inside
      // open(), where the fallback loop can still catch it.
      val s = GeminiSse(input)
      val rate = s.awaitFirst()
      Audio(rate, s, conn)
    }
    Fmt.CARTESIA_SSE -> {
      // Cartesia events carry no rate, so the rate stays r.rate, which must match the requested
      // sample_rate.
      val s = GeminiSse(input, true, r.rate)
      s.awaitFirst()
      Audio(r.rate, s, conn)
    }
  }

  /** Float samples in [-1, 1] to 16-bit little-endian PCM. */
  fun pcm16(f: FloatArray): ByteArray {
    val b = ByteArray(f.size * 2)
    for (i in f.indices) {
      // For example, 0.5 becomes 16383, 1.2 clamps to 32767 and -1.0 becomes -32767. toInt
      // truncates toward zero.
      val v = (f[i].coerceIn(-1.0f, 1.0f) * 32767.0f).toInt()
      // The low byte is written first, for little-endian order.
      b[i * 2] = v.toByte()
      b[i * 2 + 1] = (v shr 8).toByte()
    }
    return b
  }

  // ---- shared polymorphic helpers ----------------------------------------

  private fun json(vararg kv: Pair<String, Any?>): JsonObject =
    JsonObject().also { o ->
      kv.forEach { (k, v) ->
        when (v) {
          is String -> o.addProperty(k, v)
          is Number -> o.addProperty(k, v)
          is Boolean -> o.addProperty(k, v)
          is JsonObject -> o.add(k, v)
          is JsonArray -> o.add(k, v)
        }
      }
    }

  /**
   * Values other than String or JsonObject are silently skipped.
   */
  private fun arr(vararg v: Any): JsonArray =
    JsonArray().also { a ->
      v.forEach { when (it) { is String -> a.add(it); is JsonObject -> a.add(it) } }
    }
}

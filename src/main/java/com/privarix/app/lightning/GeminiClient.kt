package com.privarix.app.lightning

import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

/**
 * Gemini Developer API client: generateContent text generation plus Google
 * Search grounding. It uses a tiered model fallback
 * (flash-lite-latest -> flash-latest -> 3.1-flash-lite) with up to two
 * attempts per model, minimal thinking on lite models, and an error map
 * (401/403-or-400-API-key = bad key, everything else a round failure).
 *
 * Transport is injected ((url, method, headers, body) -> Resp) so tests can
 * swap in a fake.
 */
class GeminiClient(
    /** Fallback chain in order. */
    val models: List<String> = DEFAULT_MODELS,
    private val endpoint: String = "https://generativelanguage.googleapis.com/v1beta/models/",
    private val http: (String, String, Map<String, String>, String?) -> LtHttp.Resp = LtHttp::request,
    /** Backoff before the single per-model retry; tests zero it. */
    private val retryDelayMs: Long = 700,
) {
    /**
     * Holds the last system prompt with its escaped JSON form, replaced only as a whole pair.
     */
    @Volatile private var sysMemo: Pair<String, String>? = null

    companion object {
        val DEFAULT_MODELS = listOf(
            "gemini-flash-lite-latest",   // first pick
            "gemini-flash-latest",        // flash safety net
            "gemini-3.1-flash-lite",      // last resort
        )
    }

    /** Builds the generateContent request body as a JSON tree. */
    fun body(
        model: String, system: String, contents: JsonArray,
        tools: JsonArray?,
    ): JsonObject = JsonObject().apply {
        add("systemInstruction", JsonObject().apply {
            add("parts", JsonArray().apply { add(JsonObject().apply { addProperty("text", system) }) })
        })
        add("contents", contents)
        if (tools != null) add("tools", tools)
        add("generationConfig", JsonObject().apply {
            addProperty("temperature", 0.4)
            addProperty("maxOutputTokens", 1024)
            // Lite models only, except the gemini-2.* family: minimal thinking.
            if (model.contains("lite") && !model.startsWith("gemini-2.")) {
                add("thinkingConfig", JsonObject().apply { addProperty("thinkingLevel", "minimal") })
            }
        })
    }

    /** Serializes the request body as text WITHOUT building the tree.
     * [body] stays for tests/non-hot use. Memoizes only the system prompt
     * json so its escaping runs once per prompt; contents/tools re-serialize
     * per call.
     *
     * [sysMemo] is swapped atomically as the whole `Pair(prompt, serialized)`,
     * so a stale entry is replaced, never mutated: threads racing across a
     * prompt change can at worst serialize the prompt again, never emit a
     * torn (prompt, body) pair. */
    fun bodyText(
        model: String, system: String, contents: JsonArray,
        tools: JsonArray?,
    ): String {
        val m = sysMemo
        // The identity test is a cheap first check, and equals still hits the memo for an equal
        // but distinct string.
        val sys = if (m?.first === system || m?.first == system) m!!.second
            else JsonPrimitive(system).toString().also { sysMemo = system to it }
        // Identity check against the cached declarations.
        val t = when {
            tools == null -> null
            // Reuses the pre-serialized text only when given that exact instance.
            tools === LtTools.declarations() -> LtTools.declarationsJson
            else -> tools.toString()
        }
        // generationConfig depends only on the model.
        val gen = body(model, "", JsonArray(), null).get("generationConfig").toString()
        val s = buildString {
            // The sys value is already quoted and escaped, so it is appended raw.
            append("{\"systemInstruction\":{\"parts\":[{\"text\":").append(sys).append("}]},")
            append("\"contents\":").append(contents)
            if (t != null) append(",\"tools\":").append(t)
            append(",\"generationConfig\":").append(gen).append('}')
        }
        return s
    }

    fun parse(json: String, model: String): LtReply {
        val root = JsonParser.parseString(json).asJsonObject
        // No candidates means EMPTY, with at most 120 characters of promptFeedback as detail.
        val cand = root.getAsJsonArray("candidates")?.firstOrNull()?.asJsonObject
            ?: throw LtError(
                LtError.Kind.EMPTY,
                root.get("promptFeedback")?.toString()?.take(120) ?: "")
        val content = cand.getAsJsonObject("content")
            ?: throw LtError(LtError.Kind.EMPTY, cand.get("finishReason")?.asString ?: "")
        val parts = content.getAsJsonArray("parts") ?: JsonArray()
        val text = StringBuilder()
        val calls = mutableListOf<LtCall>()
        for (p in parts) {
            val o = p.asJsonObject
            // Thinking parts carry "thought":true; they are skipped entirely.
            if (o.get("thought")?.asBoolean == true) continue
            o.get("text")?.asString?.let { text.append(it) }
            o.getAsJsonObject("functionCall")?.let { f ->
                calls += LtCall(
                    f.get("name").asString,
                    f.getAsJsonObject("args") ?: JsonObject(),
                    // Optional call id; null when the response has none.
                    f.get("id")?.asString,
                )
            }
        }
        // A reply with only thought parts, or only blank text, counts as EMPTY.
        if (text.isBlank() && calls.isEmpty()) {
            throw LtError(LtError.Kind.EMPTY, cand.get("finishReason")?.asString ?: "")
        }
        // Normalize to the model role for the running chain.
        if (!content.has("role")) content.addProperty("role", "model")
        // Google Search grounding sources, unique by uri, at most five.
        val sources = try {
            // Malformed grounding data yields no sources and never fails the reply. A blank or
            // missing title falls back to the uri.
            cand.getAsJsonObject("groundingMetadata")?.getAsJsonArray("groundingChunks")
                ?.mapNotNull { ch ->
                    val w = ch.asJsonObject.getAsJsonObject("web") ?: return@mapNotNull null
                    val uri = w.get("uri")?.asString ?: return@mapNotNull null
                    LtSource(w.get("title")?.asString?.takeIf { it.isNotBlank() } ?: uri, uri)
                }
                ?.distinctBy { it.uri }?.take(5) ?: emptyList()
        } catch (e: Exception) { emptyList() }
        // The reported model prefers the server's modelVersion over the requested name.
        return LtReply(
            content = content,
            text = text.toString().trim(),
            calls = calls,
            model = root.get("modelVersion")?.asString ?: model,
            sources = sources,
        )
    }

    /** One round: up to two attempts per model (the retry only for 503/500
     * when not hedging), then the next model in the chain. A rejected key
     * throws KEY immediately; otherwise the picked failure is thrown. */
    fun generate(
        key: String?, system: String, contents: JsonArray,
        tools: JsonArray?, chain: List<String> = this.models,
    ): LtReply {
        // A null or blank key fails before any request is made.
        if (key.isNullOrBlank()) throw LtError(LtError.Kind.NO_KEY)
        var last: LtError? = null
        // Hedging is active only with streaming on and a positive hedge delay, and it disables the
        // per-model retry.
        val guard = LtStream.on && LtStream.gemHedgeMs > 0
        chain.forEachIndexed { i, m ->
            for (attempt in 0 until 2) {
                try {
                    // The sleep happens only before the second attempt.
                    if (attempt > 0) Thread.sleep(retryDelayMs)
                    val hdr = mapOf(
                        "Content-Type" to "application/json; charset=utf-8",
                        "x-goog-api-key" to key,
                    )
                    val hedge = if (guard) LtVoiceFast.geminiHedgeAlt(chain, i) else null
                    val alt = hedge?.let { endpoint + it + ":streamGenerateContent?alt=sse" }
                    // Flag-gated SSE streaming; otherwise the injected transport.
                    val r = if (LtStream.on) {
                        LtStream.post(
                            LtStream.Kind.GEMINI,
                            endpoint + m + ":streamGenerateContent?alt=sse",
                            hdr, bodyText(m, system, contents, tools),
                            alt,
                        )
                    } else {
                        http(endpoint + m + ":generateContent", "POST", hdr,
                             bodyText(m, system, contents, tools))
                    }
                    // Any 2xx ends the whole round, and later models are never tried.
                    if (r.code in 200..299) return parse(r.body, m)
                    val msg = LtHttp.errorMessage(r.body)
                    // 401/403, or a 400 that mentions the API key, means a bad key.
                    val keyBad = r.code == 401 || r.code == 403 ||
                        (r.code == 400 && msg.contains("API key", ignoreCase = true))
                    // This is caught below and rethrown, so a bad key stops the chain at once.
                    if (keyBad) throw LtError(LtError.Kind.KEY, "${r.code}")
                    val e = if (r.code == 429) LtErrPick.gemini429(msg)
                            else LtError(LtError.Kind.HTTP, "${r.code} $msg")
                    // Only 503/500 get the one retry (and only when not hedging);
                    // everything else moves straight to the next model.
                    Log.w("Lightning", "gemini $m HTTP ${r.code} ${e.kind}")
                    last = LtErrPick.pick(last, e)
                    // The continue starts attempt 1; after that the loop ends, so a model gets at
                    // most two tries. For example, 503 twice moves on to the next model.
                    if (!guard && r.code in setOf(503, 500)) continue
                    break
                } catch (e: LtError) {
                    if (e.kind == LtError.Kind.KEY || e.kind == LtError.Kind.NO_KEY) throw e
                    last = LtErrPick.pick(last, e)
                    break
                }
            }
        }
        // The chosen failure comes from LtErrPick.pick across all attempts; an empty chain gives
        // EMPTY.
        throw last ?: LtError(LtError.Kind.EMPTY)
    }

    /** One grounded search through the googleSearch tool. */
    fun search(key: String?, system: String, contents: JsonArray,
               chain: List<String> = this.models): LtReply {
        val tools = JsonArray().apply {
            add(JsonObject().apply { add("googleSearch", JsonObject()) }) }
        return try { generate(key, system, contents, tools, chain) }
               catch (e: LtError) {
                   // KEY is reported as HTTP here. NO_KEY and NET pass through unchanged, and
                   // everything else gets a "search" prefix.
                   throw if (e.kind == LtError.Kind.NO_KEY || e.kind == LtError.Kind.NET) e
                         else LtError(if (e.kind == LtError.Kind.KEY) LtError.Kind.HTTP else e.kind,
                                      "search ${e.detail}")
               }
    }

    /** Key test: one trivial call over the model chain; returns the model
     * that answered. Throws LtError on failure. */
    fun test(key: String?): String {
        val c = JsonArray().apply {
            add(Lt.user("Reply with the single word OK."))
        }
        // Returns the server's modelVersion when it is present, otherwise the chain model that
        // answered.
        return generate(key, "You are a connectivity test.", c, null).model
    }
}

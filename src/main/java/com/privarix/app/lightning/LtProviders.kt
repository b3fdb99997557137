/*
 * Keeps curated model lists for three providers and turns them into ordered fallback chains,
 * shaped by per-provider preferences and skips from LtNeg. It also fetches live model lists and
 * filters them down to text or chat models. Gemini listings go through geminiTextModels.
 * OpenAI-compatible listings are checked with urlOk before the key is sent, then filtered and
 * sorted by chatModels. retryAfterMs turns a rate-limit hint into milliseconds for the caller to
 * wait.
 */
package com.privarix.app.lightning

import com.privarix.app.ai.AiPresets
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URL

/** LtProviders — curated model lists per provider, provider enum, model discovery
 *  and the fallback chain of model ids. */
object LtProviders {

    data class M(val id: String, val tag: String)

    /** provider: id, default-Base-Url (null bei gemini). */
    enum class P(val id: String, val base: String?) {
        GEMINI("gemini", null),
        OPENAI("openai", "https://api.openai.com/v1"),
        GROQ("groq", "https://api.groq.com/openai/v1");

        companion object {
            /**
             * An unknown or null id falls back to GEMINI.
             */
            fun of(id: String?): P = values().firstOrNull { it.id == id } ?: GEMINI
        }
    }

    /**
     * Built as two aliases, then the AiPresets ids without those aliases, then fixed extras. The
     * same id can therefore appear twice, and models() dedupes it. Tags come from substrings, and
     * "lite" is checked before "preview", so an id containing both is tagged fast.
     */
    private val GEMINI: List<M> = listOf(
        // stable aliases first
        M("gemini-flash-lite-latest", "fast"),
        M("gemini-flash-latest", "rec"),
    ) + AiPresets.GEMINI_MODELS.map { it.id }
        .filter { it != "gemini-flash-latest" && it != "gemini-flash-lite-latest" }
        .map { id -> M(id, when {
            id.contains("lite") -> "fast"
            id.contains("preview") -> "preview"
            else -> "balanced"
        }) } + listOf(
        M("gemini-3.6-flash", "balanced"),
        M("gemini-3.7-flash", "smart"),
        M("gemini-pro-latest", "smart"),
        M("gemini-3.1-pro-preview", "preview"),
    )

    private val OPENAI: List<M> = listOf(
        M("gpt-6-luna", "rec"), M("gpt-6.1-sol", "smart"),
        M("gpt-6-sol", "smart"), M("gpt-6-astra", "smart"),
        M("gpt-5.6-sol", "balanced"), M("gpt-5.6-terra", "balanced"),
        M("gpt-5.6-luna", "fast"),
        M("gpt-5.5", "balanced"), M("gpt-5.4", "balanced"),
        M("gpt-5.4-mini", "fast"), M("gpt-5.4-nano", "cheap"),
        M("gpt-5.2", "balanced"), M("gpt-5.1", "balanced"),
        M("gpt-5", "balanced"), M("gpt-5-mini", "fast"),
        M("gpt-5-nano", "cheap"),
        M("gpt-4.1", "balanced"), M("gpt-4.1-mini", "fast"),
        M("gpt-4.1-nano", "cheap"),
        M("gpt-4o", "balanced"), M("gpt-4o-mini", "cheap"),
    )

    private val GROQ: List<M> = listOf(
        M("openai/gpt-oss-20b", "fast"), M("openai/gpt-oss-120b", "rec"),
        M("qwen/qwen3.8-27b", "balanced"),
        M("llama-3.1-8b-instant", "fast"), M("llama-3.3-70b-versatile", "fast"),
        M("allam-2-7b", "chat"),
    )

    fun getGEMINI(): List<M> = GEMINI
    fun getOPENAI(): List<M> = OPENAI
    fun getGROQ(): List<M> = GROQ

    /** True for groq gpt-oss models, except the safeguard variants. */
    fun groqSearch(model: String): Boolean =
        model.startsWith("openai/gpt-oss") && !model.contains("safeguard")

    /** Extra request fields for voice calls: gpt-oss low effort without reasoning output,
     *  qwen3 no reasoning with hidden format. */
    fun groqVoiceExtras(model: String): Map<String, Any> = when {
        model.startsWith("openai/gpt-oss") ->
            mapOf("reasoning_effort" to "low", "include_reasoning" to false)
        model.startsWith("qwen/qwen3") ->
            mapOf("reasoning_effort" to "none", "reasoning_format" to "hidden")
        else -> emptyMap()
    }

    fun models(p: P): List<M> = when (p) {
        // distinctBy keeps the first occurrence, so an earlier entry's tag wins over a later
        // duplicate.
        P.GEMINI -> GEMINI.distinctBy { it.id }
        P.OPENAI -> OPENAI.distinctBy { it.id }
        // Returned as listed, without deduplication.
        P.GROQ -> GROQ
    }

    /**
     * For GEMINI this is always the alias gemini-flash-lite-latest, because the list starts with
     * it.
     */
    fun defaultModel(p: P): String = models(p).firstOrNull()?.id ?: ""

    /**
     * The start id is picked in order: LtNeg's preferred model if usable, then the chosen id, then
     * the first usable id, then the default. Example: OPENAI, chosen "gpt-5", no preference and no
     * skips gives [gpt-5, gpt-6-luna, gpt-6.1-sol, gpt-6-sol].
     */
    fun chain(p: P, chosen: String): List<String> {
        val ids = models(p).map { it.id }
        val pre = LtNeg.preferredModel(p.id)?.takeIf { chainOk(ids, p, it) }
        val start = pre ?: chosen.takeIf { chainOk(ids, p, it) }
            ?: ids.firstOrNull { chainOk(ids, p, it) } ?: defaultModel(p)
        val rest = ids.filter { it != start && chainOk(ids, p, it) }
        // skipped models go last as plain fallback ids
        val extra = ids.filter { it != start && it !in rest && it.isNotBlank() }
        // The chain is capped at four ids. When every id is skipped, the start is the default and
        // the skipped ids follow it.
        return (listOf(start) + rest + extra).filter { it.isNotBlank() }.distinct().take(4)
    }

    /**
     * An id outside the curated list never passes, so a chosen custom id cannot become the start.
     */
    private fun chainOk(ids: List<String>, p: P, id: String): Boolean =
        id.isNotBlank() && id in ids && !LtNeg.modelSkip(p.id, id)

    // ---------- model discovery ----------

    /** Text-generation model ids from a Gemini models-list response. */
    fun geminiTextModels(json: String): List<String> = try {
        JsonParser.parseString(json).asJsonObject.getAsJsonArray("models")
            ?.mapNotNull { el ->
                val o = el.asJsonObject
                // Entries without a name are dropped.
                val name = o.get("name")?.asString?.removePrefix("models/") ?: return@mapNotNull null
                val methods = o.getAsJsonArray("supportedGenerationMethods")
                    ?.map { it.asString } ?: emptyList()
                if ("generateContent" !in methods || !name.startsWith("gemini")
                    || geminiSkip.containsMatchIn(name)) null else name
            }?.distinct()?.sorted() ?: emptyList()
    } catch (_: Exception) { emptyList() }

    @Throws(LtError::class)
    fun listGemini(key: String?, base: String = LtTts.GEMINI_BASE): List<String> {
        if (key.isNullOrBlank()) throw LtError(LtError.Kind.NO_KEY)
        val r = LtHttp.request(
            "${base.trimEnd('/')}/models?pageSize=200", "GET",
            mapOf("x-goog-api-key" to key), null)
        // For Gemini a 400 also counts as a key error, unlike in listOpenAi.
        if (r.code == 401 || r.code == 403 || r.code == 400) throw LtError(LtError.Kind.KEY, "${r.code}")
        if (r.code !in 200..299) throw LtError(LtError.Kind.HTTP, "${r.code} ${LtHttp.errorMessage(r.body)}")
        return geminiTextModels(r.body)
    }

    @Throws(LtError::class)
    fun listOpenAi(base: String, key: String?): List<String> {
        if (key.isNullOrBlank()) throw LtError(LtError.Kind.NO_KEY)
        // The URL is checked before the key goes into any request.
        if (!urlOk(base)) throw LtError(LtError.Kind.HTTP, "URL")
        val r = LtHttp.request("${base.trimEnd('/')}/models", "GET",
            mapOf("Authorization" to "Bearer $key"), null)
        if (r.code == 401 || r.code == 403) throw LtError(LtError.Kind.KEY, "${r.code}")
        if (r.code !in 200..299) throw LtError(LtError.Kind.HTTP, "${r.code} ${LtHttp.errorMessage(r.body)}")
        // An unparsable body or a missing data array becomes EMPTY.
        val data = try { JsonParser.parseString(r.body).asJsonObject.getAsJsonArray("data") }
            catch (_: Exception) { null } ?: throw LtError(LtError.Kind.EMPTY)
        val ids = data.mapNotNull { (it as? JsonObject)?.get("id")?.asString }
        return chatModels(ids)
    }

    /**
     * The pattern "-pro(-|$)" drops pro variants only when "-pro" ends the id or is followed by a
     * hyphen.
     */
    private val skip = Regex(
        "embed|tts|audio|image|imagen|veo|live|realtime|transcri|whisper|dall-e|moderation|" +
        "search|codex|sora|babbage|davinci|instruct|translate|robotics|computer-use|aqa|banana|lyria|" +
        "antigravity|diarize|-pro(-|\$)|multi-agent|grok-build|imagine|voice|orpheus|guard|playai",
        RegexOption.IGNORE_CASE)
    private val geminiSkip = Regex(
        "tts|image|banana|robotics|computer-use|transcribe|lyria|antigravity|deep-research|" +
        "embed|aqa|live|veo|imagen|omni|customtools", RegexOption.IGNORE_CASE)
    /**
     * Drops snapshot ids ending in a hyphen plus four digits or a YYYY-MM-DD suffix, e.g.
     * "x-0613".
     */
    private val dated = Regex("-(\\d{4}-\\d{2}-\\d{2}|\\d{4})\$")

    fun chatModels(ids: List<String>): List<String> {
        // "gpt-5.4" gives 5.4, "o3" gives 0.31 and unmatched ids give 0.0. Sorting goes by version
        // descending, then by shorter length, then alphabetically, so gpt-5 comes before
        // gpt-5-mini.
        fun ver(id: String): Double {
            Regex("(?:gpt|grok|gemini)-(\\d+(?:\\.\\d+)?)").find(id)?.let {
                it.groupValues[1].toDoubleOrNull()?.let { v -> return v } }
            Regex("^o(\\d+)").find(id)?.let {
                // Scaling by a tenth places o-series models below any gpt, grok or gemini version
                // of 1 or more.
                it.groupValues[1].toDoubleOrNull()?.let { v -> return v / 10 + 0.01 } }
            return 0.0
        }
        return ids.map { it.removePrefix("models/").trim() }
            .filter { it.isNotEmpty() && !skip.containsMatchIn(it) && !dated.containsMatchIn(it) }
            .distinct()
            .sortedWith(compareBy<String> { -ver(it) }.thenBy { it.length }.thenBy { it })
    }

    /** "try again in 5m17.9s" hint from a rate-limit body → total ms. */
    fun retryAfterMs(msg: String): Long? {
        // The lookahead (?!s) stops the "m" of "ms" being read as minutes.
        val m = Regex("try again in ((?:\\d+h)?(?:\\d+m(?!s))?(?:[0-9.]+(?:ms|s))?)",
            RegexOption.IGNORE_CASE).find(msg) ?: return null
        var ms = 0.0; var any = false
        // "ms" comes before "m" in the alternation so milliseconds match whole. Example: "5m17.9s"
        // gives 5*60000 + 17.9*1000 = 317900.
        Regex("([0-9.]+)(h|ms|m|s)").findAll(m.groupValues[1]).forEach {
            val n = it.groupValues[1].toDoubleOrNull() ?: return@forEach
            any = true
            ms += when (it.groupValues[2]) { "h" -> n * 3600_000; "m" -> n * 60_000
                "s" -> n * 1000; else -> n }
        }
        // Returns null when the hint has no number that parses.
        return if (any) ms.toLong() else null
    }

    /**
     * Allows https to any host but plain http only to localhost or 127.0.0.1. A malformed URL
     * gives false.
     */
    fun urlOk(base: String): Boolean = try {
        val u = URL(base.trim())
        u.protocol == "https" || (u.protocol == "http" &&
            (u.host == "localhost" || u.host == "127.0.0.1"))
    } catch (_: Exception) { false }
}

/*
 * Holds settings for the fast voice-reply path: which model each provider uses, how Gemini
 * fallback chains are ordered, regex classifiers that decide whether an utterance needs search,
 * device actions or a detailed answer, and trimming of spoken replies. The shared volatile flag
 * `simple` switches tokenBudget between 400 and 90, and because it is volatile, a write on one
 * thread is seen by readers on others.
 */
package com.privarix.app.lightning

object LtVoiceFast {
    const val ENDPOINT_EARLY_MS = 900L
    const val GEM_ALT_POOL = "gemini-3.1-flash-lite"
    const val PARTIAL_END_MS = 500L
    const val SPEC_STABLE_MS = 700L

    @Volatile var simple: Boolean = false

    /**
     * Only GROQ consults LtNeg, falling back to the fixed name when no preferred model is
     * returned.
     */
    fun model(p: LtProviders.P): String = when (p) {
        LtProviders.P.GEMINI -> "gemini-flash-lite-latest"
        LtProviders.P.GROQ ->
            LtNeg.preferredModel("groq") ?: "openai/gpt-oss-20b"
        LtProviders.P.OPENAI -> "gpt-6-luna"
    }

    /**
     * Any "lite" model counts as fast except the gemini-2. line: "gemini-flash-lite-latest" is
     * true and "gemini-2.0-flash-lite" is false.
     */
    fun fastLite(m: String) = m.contains("lite") && !m.startsWith("gemini-2.")

    /**
     * Fast models go first, then GEM_ALT_POOL if it is neither present nor skipped, then the rest;
     * ["gemini-2.5-flash","gemini-flash-lite-latest"] becomes [lite-latest, GEM_ALT_POOL,
     * 2.5-flash], and distinct keeps first occurrences.
     */
    fun geminiVoiceOrder(c: List<String>, skip: (String) -> Boolean = { LtNeg.modelSkip("gemini", it) }): List<String> {
        // Empty input stays empty, so GEM_ALT_POOL is never added on its own.
        if (c.isEmpty()) return c
        val fast = c.filter(::fastLite)
        val alt = if (c.contains(GEM_ALT_POOL) || skip(GEM_ALT_POOL)) emptyList() else listOf(GEM_ALT_POOL)
        return (fast + alt + c.filterNot(::fastLite)).distinct()
    }

    /**
     * Returns the next fast model later in the chain with a different name; an i at or past the
     * last index yields null.
     */
    fun geminiHedgeAlt(chain: List<String>, i: Int): String? =
        chain.drop(i + 1).firstOrNull { fastLite(it) && it != chain[i] }

    val tokenBudget: Int
        get() = if (simple) 90 else 400

    /**
     * The English words use \b boundaries; the non-Latin alternatives carry none, so they match
     * anywhere, even inside longer words.
     */
    private val SEARCH = Regex(
        "(?i)\\b(news|today|tonight|latest|current|now|weather|forecast|price|prices|score|"
            + "match|who won|stock|exchange rate|this week|yesterday|tomorrow|election|"
            + "search|google)\\b"
            + "|\u0627\u062e\u0628\u0627\u0631|\u062e\u0628\u0631|\u0627\u0644\u0627\u0646"
            + "|\u0637\u0642\u0633|\u0627\u0644\u062c\u0648|\u0633\u0639\u0631"
            + "|\u0627\u0633\u0639\u0627\u0631|\u0646\u062a\u064a\u062c\u0647"
            + "|\u0645\u0628\u0627\u0631\u0627\u0647|\u0645\u0646 \u0641\u0627\u0632|\u0628\u0643\u0631\u0647"
            + "|\u0627\u0645\u0633|\u0627\u0628\u062d\u062b|\u062c\u0648\u062c\u0644"
            + "|\u0627\u0646\u062a\u062e\u0627\u0628\u0627\u062a|\u0627\u0644\u0628\u0648\u0631\u0635\u0647"
            + "|\u0622\u062e\u0631|\u0627\u062e\u0631 \u0627\u0644",
    )

    private val ACTION = Regex(
        "(?i)\\b(open|call|text|send|set|turn|play|pause|stop|navigate|remind|alarm|volume|"
            + "wifi|bluetooth|install|uninstall|delete|screenshot)\\b"
            + "|\u0627\u0641\u062a\u062d|\u0627\u062a\u0635\u0644\u064a|\u0627\u062a\u0635\u0644"
            + "|\u0627\u0631\u0633\u0627\u0644|\u0623\u0631\u0633\u0644|\u0634\u063a\u0644"
            + "|\u0648\u0642\u0641|\u0643\u062a\u0645|\u0630\u0643\u0631\u0646\u064a"
            + "|\u0645\u0646\u0628\u0647|\u0636\u0628\u0637|\u062a\u0634\u063a\u064a\u0644"
            + "|\u0627\u064a\u0642\u0627\u0641|\u0627\u0645\u0633\u062d|\u062d\u0630\u0641"
            + "|\u062b\u0628\u062a|\u0627\u0628\u062d\u062b",
    )

    private val DETAIL = Regex(
        "(?i)\\b(detail|explain|story|list|more|tell me more)\\b"
            + "|\u0641\u0635\u0651\u0644|\u0641\u0635\u0644|\u0627\u0634\u0631\u062d"
            + "|\u0627\u0634\u0631\u062d\u064a|\u0642\u0635\u0629|\u0639\u062f\u062f"
            + "|\u0627\u0630\u0643\u0631|\u0628\u0627\u0644\u062a\u0641\u0635\u064a\u0644|\u0637\u0648\u0644",
    )

    fun needsSearch(t: String) = SEARCH.containsMatchIn(LtSfx.Cues.norm(t))
    /**
     * A search cue always implies tools, and isSimpleChat is just the negation.
     */
    fun needsTools(t: String) = needsSearch(t) || ACTION.containsMatchIn(LtSfx.Cues.norm(t))
    fun isSimpleChat(t: String) = !needsTools(t)
    /**
     * DETAIL is tried on both the normalized and the raw text, so a match in either form counts.
     */
    fun wantsDetail(t: String) = DETAIL.containsMatchIn(LtSfx.Cues.norm(t)) || DETAIL.containsMatchIn(t)

    /**
     * Blank text gives 0, because the single empty token is filtered out.
     */
    fun replyWords(text: String) = text.trim().split(Regex("\\s+")).count { it.isNotBlank() }

    /**
     * Keeps the first two sentences (split after . ! ? ؟ ۔ or a newline), then caps at 25 words:
     * three 12-word sentences keep 24 words, while two 15-word ones cut to 25 with trailing
     * commas, periods and spaces removed.
     */
    fun trimVoice(text: String, allowLong: Boolean): String {
        if (allowLong || text.isBlank()) return text.trim()
        val sentences = text.trim().split(Regex("(?<=[.!?؟۔\n])\\s+"))
            .filter { it.isNotBlank() }.take(2).joinToString(" ").trim()
        val words = sentences.split(Regex("\\s+"))
        val out = if (words.size > 25)
            words.take(25).joinToString(" ").trimEnd(',','،',' ','.') else sentences
        // Falls back to the first 120 characters if trimming left nothing.
        return out.ifBlank { text.trim().take(120) }
    }
}

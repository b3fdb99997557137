/*
 * Builds a flat list of voice choices from LtTts.ENGINES and resolves spoken text to one of them.
 * Each engine contributes one engine-level option (null voice id) whose aliases are its
 * ENGINE_ALIASES entries plus its lowercased brand, followed by one option per voice whose only
 * alias is the voice's lowercased name. match walks these options through three increasingly loose
 * steps and returns on the first hit.
 */
package com.privarix.app.lightning

object LtVoiceCatalog {
    private val ENGINE_ALIASES: Map<String, List<String>> = mapOf(
        "gemini" to listOf("gemini", "gemini tts", V("sv51"), V("sv52"), V("sv53"), V("sv54"), "google"),
        "eleven" to listOf("elevenlabs", "eleven labs", "eleven", V("sv55"), V("sv56"), V("sv57"), V("sv58"), V("sv59")),
        "cartesia" to listOf("cartesia", "cartesia sonic", "sonic", V("sv60"), V("sv61"), V("sv62"), V("sv63")),
        "phone" to listOf("phone", "phone voice", "phone tts", V("sv64"), V("sv65"), V("sv66"), V("sv67"), V("sv68"), V("sv69"), "google tts"),
        "espeak" to listOf("espeak", "e speak", "espeak ng", V("sv70"), V("sv71"), V("sv72"), "robot"),
        "sherpa" to listOf("kareem", "karim", "piper", V("sv73"), V("sv74"), "sherpa"),
    )

    fun all(): List<LtVoiceOpt> = LtTts.ENGINES.flatMap { e ->
        val eng = ENGINE_ALIASES[e.id] ?: emptyList()
        // The engine-level option has an empty language; an engine absent from ENGINE_ALIASES
        // still gets its lowercased brand as its sole alias.
        listOf(LtVoiceOpt(e.id, null, e.brand, "", eng + e.brand.lowercase()))
            .plus(e.voices.map { v ->
                LtVoiceOpt(e.id, v.id, "${v.name} (${e.brand})", v.lang, listOf(v.name.lowercase()))
            })
    }

    // Exact alias first, then the longest whole-word alias, then a fuzzy match.
    fun match(spoken: String, opts: List<LtVoiceOpt> = all()): LtVoiceOpt? {
        val s = LtSelfParse.norm(spoken)
        val q = s.removePrefix(V("sv75")).trim()
        if (q.isBlank()) return null
        // Both the prefix-stripped and the full normalized text are tried, so an alias that itself
        // begins with the stripped prefix can still match exactly.
        val qs = setOf(q, LtSelfParse.norm(spoken))
        // On ties, list order wins: an engine option comes before its voices, and engines follow
        // ENGINES order.
        opts.firstOrNull { o -> o.aliases.any { qs.contains(LtSelfParse.norm(it)) } }?.let { return it }
        val normPairs = opts.flatMap { o -> o.aliases.map { LtSelfParse.norm(it) to o } }
        // Aliases under 3 characters are skipped, and a match must be bounded by spaces or the
        // text ends; for "use cartesia sonic", "cartesia sonic" (14) beats "sonic" (5), and
        // maxByOrNull keeps the first of equal lengths.
        normPairs
            .filter { (a, _) -> a.length >= 3 && Regex("(^| )${Regex.escape(a)}( |$)").containsMatchIn(q) }
            .maxByOrNull { it.first.length }?.second?.let { return it }
        val aliasPairs = opts.flatMap { o -> o.aliases.map { it to o } }
        // Fuzzy step over the un-normalized aliases with threshold 70; null when nothing passes.
        return LtLocal.best(q, aliasPairs, 70) { it.first }?.first?.second
    }
}

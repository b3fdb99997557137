package com.privarix.app.lightning

import kotlin.text.Regex

/**
 * Cleans lines the engine speaks outside the model's own voice so they can be shown
 * and spoken, then drops repeated sentences.
 */
object LtText {
    private val bracketCite = Regex("")
    private val citeParen = Regex("")
    private val link = Regex("")
    private val bareUrl = Regex("")

    fun speakable(t: String): String = dedupe(t
        .replace(bracketCite, "")
        .replace(citeParen, "")
        .replace(link, "")
        .replace(bareUrl, "")
        .replace("", "").replace("", "")
        .replace(Regex(""), "")
        .replace(Regex(""), "")
        .replace(Regex(""), " ").trim())

    /** Drops a sentence whose normalized form (8 characters or more) already appeared. */
    fun dedupe(t: String): String {
        val parts = t.split(Regex(""))
        if (parts.size < 2) return t
        val seen = HashSet<String>()
        return parts.filterNot { p ->
            val k = LtSfx.Cues.norm(p).replace(Regex(""), " ").trim()
            k.length >= 8 && !seen.add(k)
        }.joinToString(" ")
    }
}

package com.privarix.app.lightning

import kotlin.text.Regex

/**
 * Cleans lines the engine speaks outside the model's own voice so they can be shown
 * and spoken, then drops repeated sentences.
 */
object LtText {
    private val bracketCite = Regex("\\[\\d+(?:[,\\s]+\\d+)*]|【[^】]*】")
    private val citeParen = Regex("\\(\\s*\\[?\\d+]?\\s*\\)")
    private val link = Regex("\\(\\s*https?://[^)]*\\)")
    private val bareUrl = Regex("https?://\\S+")

    fun speakable(t: String): String = dedupe(t
        .replace(bracketCite, "")
        .replace(citeParen, "")
        .replace(link, "")
        .replace(bareUrl, "")
        .replace("**", "").replace("__", "")
        .replace(Regex("(?m)^\\s*(?:[-•*]|#+)\\s+"), "")
        .replace(Regex("[`#>]"), "")
        .replace(Regex("\\s+"), " ").trim())

    /** Drops a sentence whose normalized form (8 characters or more) already appeared. */
    fun dedupe(t: String): String {
        val parts = t.split(Regex("(?<=[.!?؟])\\s+"))
        if (parts.size < 2) return t
        val seen = HashSet<String>()
        return parts.filterNot { p ->
            val k = LtSfx.Cues.norm(p).replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
            k.length >= 8 && !seen.add(k)
        }.joinToString(" ")
    }
}

package com.privarix.app.lightning

import kotlin.text.Regex

/**
 * Checks whether a heard utterance contains a short game answer, and holds the note
 * sent when an answer came after the time had run out.
 */
object LtTimerAnswer {
    private fun norm(s: String): String {
        val t = LtSfx.Cues.norm(s).replace(Regex("[^\\p{L}\\p{N}\\s]"), " ")
        return t.replace(Regex("""\b(ال|the|a|an)\s*"""), "").replace(Regex("\\s+"), " ").trim()
    }

    /** True when every answer word (at most three) is heard exactly, or as a prefix
     *  of a heard word when it has four or more characters. */
    fun matches(heard: String, answer: String): Boolean {
        val a = norm(answer)
        val aw = a.split(*charArrayOf(' ')).filter { it.length >= 2 }.map { it.removePrefix("") }
        if (aw.isEmpty() || aw.size > 3) return false
        val h = norm(heard).split(*charArrayOf(' ')).map { it.removePrefix("") }.toSet()
        return aw.all { w -> h.any { it == w || (w.length >= 4 && it.startsWith(w)) } }
    }

    const val LATE_NOTE = "APP NOTE, silent context only (never repeat or translate it): the user's next answer was given after the time had already run out, so it does not count, even if it matches. React in the user's language: the time was up."
}

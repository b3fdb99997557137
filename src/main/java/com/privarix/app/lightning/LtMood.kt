package com.privarix.app.lightning

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Local mood detection for Arabic/English text: classifies the tone of the user's text
 * as playful, sarcastic, heated or neutral.
 *
 * Also recognises Arabic/English connectors that show a statement is unfinished
 * (و، بس، يعني، um, like…) so dictation can keep listening.
 */
object LtMood {

    /** Returns the detected mood label; blank text is neutral ("عادي"). */
    fun detect(text: String): String {
        val t = text.trim()
        if (t.isEmpty()) return "عادي"
        val n = LtSelfParse.norm(t)
        val playful = Regex("هها+|هه+|يضحك|نكتة|joke|funny|كوميد|يا بعدي|يا وحش", RegexOption.IGNORE_CASE)
        val sarcastic = Regex("يا سلام|وياك|ما شاء الله عليك|طبعاً طبعاً|sure buddy|yeah right|ساخر|irony", RegexOption.IGNORE_CASE)
        val heated = Regex("زفت|خايس|تعبت|غبي|ياخي|ما يمدي|\\b(?:damn|stupid|idiot|angry|mad)\\b", RegexOption.IGNORE_CASE)
        return when {
            // Checks run in this order, so text that is both playful and heated is labelled
            // playful. Each pattern is tried on the normalised text and on the raw text.
            playful.containsMatchIn(n) || playful.containsMatchIn(t) -> "مرح"
            sarcastic.containsMatchIn(n) || sarcastic.containsMatchIn(t) -> "ساخر"
            heated.containsMatchIn(n) || heated.containsMatchIn(t) -> "عصبي"
            else -> "عادي"
        }
    }

    /** Parse "بأسلوب مرح / ساخر / …" → style token, or null = not a style command. */
    fun styleCommand(text: String): String? {
        val n = LtSelfParse.norm(text); val t = text
        fun has(re: String) = Regex(re, RegexOption.IGNORE_CASE).containsMatchIn(n) || Regex(re, RegexOption.IGNORE_CASE).containsMatchIn(t)
        return when {
            // Sarcastic is tested before comic and playful, so when a request names several styles
            // the first match in this order wins.
            has("بأسلوب\\s*ساخر|اسلوب\\s*ساخر|style\\s*sarcast") -> "sarcastic"
            has("بأسلوب\\s*كوميد|اسلوب\\s*كوميد|style\\s*comic") -> "comic"
            has("بأسلوب\\s*مرح|اسلوب\\s*مرح|style\\s*play") -> "playful"
            has("بأسلوب\\s*عصبي|اسلوب\\s*عصبي|style\\s*heat") -> "heated"
            has("بأسلوب\\s*رسمي|اسلوب\\s*رسمي|فصحى|style\\s*formal") -> "formal"
            has("اسلوب\\s*تلقائي|style\\s*auto") -> "auto"
            else -> null
        }
    }

    /**
     * The start-or-space prefix and the $ anchor make only a whole final word count, so a word
     * like "حبس" does not match بس.
     */
    private val CONNECTORS = Regex(
        // connector or filler as the final word of the partial
        "(?:^|\\s)(و|بس|لكن|لأن|لان|عشان|علشان|اللي|إلي|يعني|بعدين|أو|او|لو|إذا|اذا|ثم|بعد|في|فيه|من|على|عن|مع|حتى|ممكن|شو|كيف|ليش|علشان|um+|uh+|like)$",
        RegexOption.IGNORE_CASE
    )

    /** True when the partial currently ENDS on an unfinished clause (connector / filler) —
     *  i.e. Auto-Finish should SUPPRESS here. */
    fun endsWithConnector(partial: String): Boolean {
        val t = partial.trim()
        // An empty or one-character partial counts as unfinished, so Auto-Finish is suppressed
        // until more text arrives.
        if (t.length < 2) return true
        if (CONNECTORS.containsMatchIn(t)) return true
        if (t.last() in charArrayOf('و', '،', ',', '-', '–')) return true
        // drawn-out speech: the last word holds three identical letters in a row ("ووو")
        val tail = t.substringAfterLast(' ').substringAfterLast('،')
        if (tail.length >= 3 && tail.toCharArray().toList().windowed(3).any { it[0] == it[1] && it[1] == it[2] }) return true
        return false
    }
}

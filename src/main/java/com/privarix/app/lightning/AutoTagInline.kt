/*
 * Regex replacement that keeps the text before the quote and tags group 3 as speech, with gender
 * read from group 1's verb.
 */
package com.privarix.app.lightning

import kotlin.text.MatchResult

/**
 * Group 3 must have matched, or !! throws; offsets count from the whole input, so a match at 10
 * with group 3 at 25 cuts v at 14.
 */
private val AutoTagInline: (MatchResult) -> CharSequence = { m ->
    val fem = m.groupValues[1].endsWith("ت") || m.groupValues[1] == "نادت"
    val nm = LtCast.cleanName(m.groupValues[2]).ifEmpty { if (fem) "she" else "he" }
    val v = m.value
    val mg = m.groups[3]!!
    // Everything before the quoted part, without the separator just before group 3.
    val subject = v.substring(0, mg.range.first - m.range.first - 1).trimEnd()
    subject + " [voice:char=" + nm + (if (fem) ",kind=woman" else "") + "]" + m.groupValues[3] + "[/voice]"
}

/*
 * Regex replacement that wraps a quote in a voice tag, guessing the speaker's gender from the
 * verb's ending.
 */
package com.privarix.app.lightning

import kotlin.text.MatchResult

/**
 * Group 1 is the quote, group 2 the verb, group 3 the name, which is re-emitted raw after the tag.
 */
private val AutoTagGender: (MatchResult) -> CharSequence = { m ->
    val rawVerb = m.groupValues[2]
    val fem = rawVerb.endsWith("ت") || rawVerb == "نادت"
    val nm = LtCast.cleanName(m.groupValues[3]).ifEmpty { if (fem) "she" else "he" }
    val k = if (fem) ",kind=woman" else ""
    "[voice:char=$nm$k]" + m.groupValues[1] + "[/voice] " + rawVerb + " " + m.groupValues[3]
}

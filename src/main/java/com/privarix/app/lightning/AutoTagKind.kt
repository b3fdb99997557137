/*
 * Regex replacement that tags a quote with the captured name and adds woman kind for listed names.
 */
package com.privarix.app.lightning

import java.util.Locale
import kotlin.text.MatchResult

/**
 * The name is emitted as captured; only the F_NAMES lookup uses the Locale.ROOT lowercase.
 */
private val AutoTagKind: (MatchResult) -> CharSequence = { m ->
    val nm = m.groupValues[3]
    val nameForKind = m.groupValues[3].lowercase(Locale.ROOT)
    val k = if (nameForKind in LtCast.F_NAMES) ",kind=woman" else ""
    "[voice:char=$nm$k]" + m.groupValues[1] + "[/voice] " + m.groupValues[2] + " " + m.groupValues[3]
}

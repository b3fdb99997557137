/*
 * Rewrites a speaker line so that group 3's text is voiced as the group 1 name.
 */
package com.privarix.app.lightning

import kotlin.text.MatchResult

private val AutoTagSpeaker: (MatchResult) -> CharSequence = { m ->
    m.groupValues[1] + " " + m.groupValues[2] + ": [voice:char=" + m.groupValues[1] + "]" + m.groupValues[3] + "[/voice]"
}

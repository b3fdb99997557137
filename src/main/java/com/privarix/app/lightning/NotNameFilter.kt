package com.privarix.app.lightning

import kotlin.text.MatchResult

/** Keeps matches whose first capture group is not a known non-name. */
private val NotNameFilter: (MatchResult) -> Boolean = {
    LtSfx.Cues.norm(it.groupValues[1]) !in LtCast.NOT_NAMES
}

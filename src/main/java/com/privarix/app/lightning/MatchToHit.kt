/*
 * Builds a Hit from a match's range and its first two groups.
 */
package com.privarix.app.lightning

import kotlin.text.MatchResult

private val MatchToHit: (MatchResult) -> LtCast.Hit = {
    LtCast.Hit(it.range, it.groupValues[1], it.groupValues[2])
}

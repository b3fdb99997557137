package com.privarix.app.lightning

import kotlin.text.MatchResult

/** Like MatchToHit, with the first two capture groups swapped. */
private val MatchToHitSwapped: (MatchResult) -> LtCast.Hit = {
    LtCast.Hit(it.range, it.groupValues[2], it.groupValues[1])
}

package com.privarix.app.lightning

/** True when the hit overlaps none of the hits in [pre]. */
private class NoOverlapWith(private val pre: List<LtCast.Hit>) : (LtCast.Hit) -> Boolean {
    /**
     * Ends are inclusive, so touching at one offset overlaps; an empty list passes every hit.
     */
    override fun invoke(h: LtCast.Hit): Boolean = pre.none { p ->
        !(p.range.first > h.range.last || h.range.first > p.range.last)
    }
}

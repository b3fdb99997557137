/*
 * Orders LtCast.Hit values by range start, ascending; equal starts compare as zero.
 */
package com.privarix.app.lightning

import kotlin.comparisons.compareValues

private class HitRangeComparator : Comparator<LtCast.Hit> {
    override fun compare(a: LtCast.Hit, b: LtCast.Hit): Int = compareValues(a.range.first, b.range.first)
}

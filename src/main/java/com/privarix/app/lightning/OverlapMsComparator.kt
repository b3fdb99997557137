/*
 * Orders pairs by their Long first value alone, so equal first values compare as equal.
 */
package com.privarix.app.lightning

import kotlin.comparisons.compareValues

class OverlapMsComparator<T> : Comparator<Pair<Long, Int>> {
    override fun compare(a: Pair<Long, Int>, b: Pair<Long, Int>): Int = compareValues(a.first, b.first)
}

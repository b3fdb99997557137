/*
 * Compares pairs only by the Long first value; the Int second never affects the result.
 */
package com.privarix.app.lightning

import kotlin.comparisons.compareValues

class OverlapMsLambdaComparator<T> : Comparator<Pair<Long, Int>> {
    override fun compare(a: Pair<Long, Int>, b: Pair<Long, Int>): Int = compareValues(a.first, b.first)
}

/*
 * Sort key that takes the Long first value of a pair for ordering.
 */
package com.privarix.app.lightning

internal object OverlapMsTimeKey : (Pair<Long, Int>) -> Comparable<*> {
    override fun invoke(it: Pair<Long, Int>) = it.first
}

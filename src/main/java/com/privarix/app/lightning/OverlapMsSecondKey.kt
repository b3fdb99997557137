/*
 * Sort key that takes the Int second value of a pair for ordering.
 */
package com.privarix.app.lightning

internal object OverlapMsSecondKey : (Pair<Long, Int>) -> Comparable<*> {
    override fun invoke(it: Pair<Long, Int>) = it.second
}

/*
 * Sorts scored items by their score, highest first.
 */
package com.privarix.app.lightning

/** Orders matches by score, highest first. */
internal object MatchScoreDescending : Comparator<Pair<LtRealSounds.Item, Comparable<Any>>> {
    /**
     * Passing b before a reverses the natural order.
     */
    override fun compare(
        a: Pair<LtRealSounds.Item, Comparable<Any>>,
        b: Pair<LtRealSounds.Item, Comparable<Any>>
    ): Int = compareValues(b.second, a.second)
}

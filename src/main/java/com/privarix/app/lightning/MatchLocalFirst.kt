/*
 * Sorts scored items by the wrapped comparator and, on a tie, puts items whose id is in
 * LtRealSounds.local first.
 */
package com.privarix.app.lightning

/** Breaks ties of the given comparator by putting locally available items first. */
internal class MatchLocalFirst(
    private val thenByDescending: Comparator<Pair<LtRealSounds.Item, Comparable<Any>>>
) : Comparator<Pair<LtRealSounds.Item, Comparable<Any>>> {
    override fun compare(
        a: Pair<LtRealSounds.Item, Comparable<Any>>,
        b: Pair<LtRealSounds.Item, Comparable<Any>>
    ): Int {
        var c = thenByDescending.compare(a, b)
        // The arguments are swapped so that false sorts before true: when only a is local, the
        // result is negative.
        if (c == 0) c = compareValues(
            LtRealSounds.local.contains(b.first.id),
            LtRealSounds.local.contains(a.first.id)
        )
        return c
    }
}

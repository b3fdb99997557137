package com.privarix.app.lightning

import kotlin.comparisons.compareValues
import kotlin.ranges.IntRange

// Falls back to the second component, descending, when the previous comparator ties.
class LtStorySceneThenByDescending(private val previous: Comparator<Triple<IntRange, Int, String>>) : Comparator<Triple<IntRange, Int, String>> { override fun compare(a: Triple<IntRange, Int, String>, b: Triple<IntRange, Int, String>): Int { val prev = previous.compare(a, b); return if (prev != 0) prev else compareValues(b.second, a.second) } }

/*
 * Orders pairs by their Int first component alone; the second component never affects the order.
 */
package com.privarix.app.lightning

import kotlin.comparisons.compareValues

class LtStoryEffectsAtComparator<T> : Comparator<Pair<Int, T>> { override fun compare(a: Pair<Int, T>, b: Pair<Int, T>): Int = compareValues(a.first, b.first) }

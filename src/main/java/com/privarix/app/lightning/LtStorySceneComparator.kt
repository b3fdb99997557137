/*
 * Orders triples by the start index of their range; equal starts compare as ties, which a
 * following comparator can break.
 */
package com.privarix.app.lightning

import kotlin.comparisons.compareValues
import kotlin.ranges.IntRange

class LtStorySceneComparator : Comparator<Triple<IntRange, Int, String>> { override fun compare(a: Triple<IntRange, Int, String>, b: Triple<IntRange, Int, String>): Int = compareValues(a.first.first, b.first.first) }

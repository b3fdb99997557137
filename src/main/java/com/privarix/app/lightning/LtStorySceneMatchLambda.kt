/*
 * Turns a regex match into a triple of the matched range, the fixed index i, and the second
 * element of p.
 */
package com.privarix.app.lightning

import kotlin.ranges.IntRange
import kotlin.text.MatchResult
import kotlin.text.Regex

internal class LtStorySceneMatchLambda(private val i: Int, private val p: Pair<Regex, String>) : (MatchResult) -> Triple<IntRange, Int, String> { override fun invoke(p1: MatchResult): Triple<IntRange, Int, String> = Triple(p1.range, i, p.second) }

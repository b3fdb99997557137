/*
 * Returns the index one past a match's start, so a match at 10 gives 11.
 */
package com.privarix.app.lightning

import kotlin.text.MatchResult

internal object SpeechPiecesCut : (MatchResult) -> Int {
  override fun invoke(it: MatchResult): Int {
          return it.range.first + 1 }
}

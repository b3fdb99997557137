/*
 * Opens audio for a request by passing it straight to LtTts.open.
 */
package com.privarix.app.lightning

internal object OpenWithFallbackOpen : (LtTts.Req) -> LtTts.Audio {
  override fun invoke(it: LtTts.Req): LtTts.Audio {
          return LtTts.open(it) }
}

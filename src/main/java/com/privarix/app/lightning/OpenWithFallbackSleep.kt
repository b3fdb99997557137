/*
 * Blocks the calling thread for the given milliseconds using Thread.sleep.
 */
package com.privarix.app.lightning

internal object OpenWithFallbackSleep : (Long) -> Unit {
  override fun invoke(it: Long) {
          Thread.sleep(it) }
}

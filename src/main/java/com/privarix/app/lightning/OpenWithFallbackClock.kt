/*
 * Supplies the current wall-clock time in epoch milliseconds as a callable.
 */
package com.privarix.app.lightning

internal object OpenWithFallbackClock : () -> Long {
  override fun invoke(): Long {
          return System.currentTimeMillis() }
}

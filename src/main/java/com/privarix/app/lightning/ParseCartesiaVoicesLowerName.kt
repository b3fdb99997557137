/*
 * Sort key: the voice name lowercased with Locale.ROOT, ignoring device locale.
 */
package com.privarix.app.lightning

import java.util.Locale

internal object ParseCartesiaVoicesLowerName : (LtTts.Voice) -> Comparable<*> {
  override fun invoke(it: LtTts.Voice): Comparable<*> {
          return it.name.lowercase(Locale.ROOT) }
}

/*
 * False for voices with lang "ar", else true; Boolean ordering puts false first.
 */
package com.privarix.app.lightning

internal object ParseCartesiaVoicesNotArabic : (LtTts.Voice) -> Comparable<*> {
  override fun invoke(it: LtTts.Voice): Comparable<*> {
      return it.lang != "ar" }
}

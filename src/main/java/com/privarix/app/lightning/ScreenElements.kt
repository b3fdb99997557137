/*
 * Passes each node that LtScreen.walk visits from LtScreen.roots() to screenElementVisit,
 * appending to out without clearing it.
 */
package com.privarix.app.lightning

import com.privarix.app.lightning.LightningTools.UiEl

internal fun LightningTools.screenElements(own: String, out: ArrayList<UiEl>) {
                val roots = LtScreen.roots()
                LtScreen.walk(roots) { n -> screenElementVisit(own, out, n) }
}

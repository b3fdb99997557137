/*
 * Maps a UI element to its label for use as a selector function.
 */
package com.privarix.app.lightning

internal object LightningToolsListElementsLabel : Function1<LightningTools.UiEl, String> {
    override operator fun invoke(it: LightningTools.UiEl): String {
        return it.label
    }
}

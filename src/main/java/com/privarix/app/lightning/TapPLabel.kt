/*
 * Returns an element's label, with the same body as tapNearLabel.
 */
package com.privarix.app.lightning

import com.privarix.app.lightning.LightningTools.UiEl

internal fun tapPLabel(it: UiEl) = it.label

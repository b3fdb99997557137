/*
 * Returns an element's label as a function reference.
 */
package com.privarix.app.lightning

import com.privarix.app.lightning.LightningTools.UiEl

internal fun tapNearLabel(it: UiEl) = it.label

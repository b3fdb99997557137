/*
 * This predicate is true for elements whose package differs from the own package.
 */
package com.privarix.app.lightning

import com.privarix.app.lightning.LightningTools.UiEl

internal fun notOwn(it: UiEl) = !it.own

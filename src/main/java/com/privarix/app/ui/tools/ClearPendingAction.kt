/*
 * Clears the staged import result so the shared confirmation state reads null again.
 */
package com.privarix.app.ui.tools

import androidx.compose.runtime.MutableState
import com.privarix.app.engine.RuleJson

/** Dismiss the pending import. */
internal class ClearPendingAction(
    private val pending: MutableState<RuleJson.Result?>,
) : () -> Unit {
    override fun invoke() {
        pending.value = null
    }
}

/*
 * Reports one fixed id to a callback when invoked, then closes the dialog by setting its shared
 * open state to false.
 */
package com.privarix.app.ai

import androidx.compose.runtime.MutableState

internal class ChoiceDialogPickAction(private val onPick: (String) -> Unit, private val id: String, private val open: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = pick()
    /**
     * The callback runs first, so if it throws, the open state is never set to false.
     */
    fun pick() { onPick(id); open.value = false }
}

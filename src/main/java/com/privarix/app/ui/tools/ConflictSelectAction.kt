package com.privarix.app.ui.tools

import androidx.compose.runtime.MutableState
import com.privarix.app.engine.RuleIO

/** Parse the selected conflict policy name and store it. */
internal class ConflictSelectAction(
    private val conflict: MutableState<RuleIO.Conflict>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // valueOf throws IllegalArgumentException unless the name exactly matches a Conflict
        // constant.
        conflict.value = RuleIO.Conflict.valueOf(it)
    }
}

package com.privarix.app.ai

import com.privarix.app.data.model.Variable

/**
 * Maps a variable to its name.
 */
private object VariableNameLabel : (Variable) -> CharSequence {
    override fun invoke(it: Variable): CharSequence = it.name
}

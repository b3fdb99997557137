/*
 * Formats a name as a `name = value` line, taking the value from LtSfx.USES.
 */
package com.privarix.app.lightning

internal object CatalogueLine : (String) -> CharSequence {
    override fun invoke(it: String) = "$it = ${LtSfx.USES[it]}"
}

/*
 * Builds a `name = value` line for a name, looking the value up in LtSfx.USES.
 */
package com.privarix.app.lightning

internal object CatalogueLine2 : (String) -> CharSequence {
    override fun invoke(it: String) = "$it = ${LtSfx.USES[it]}"
}

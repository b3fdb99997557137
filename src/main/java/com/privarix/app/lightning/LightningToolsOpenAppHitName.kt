/*
 * Maps an app entry to its name, as a CharSequence.
 */
package com.privarix.app.lightning

internal object LightningToolsOpenAppHitName : Function1<LtApps.Entry, CharSequence> {
    override operator fun invoke(it: LtApps.Entry): CharSequence {
        return it.name
    }
}

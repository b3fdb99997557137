/*
 * Maps a contact to its name for use as a selector function.
 */
package com.privarix.app.lightning

internal object LightningToolsResolveName : Function1<LightningTools.Contact, String> {
    override operator fun invoke(it: LightningTools.Contact): String {
        return it.name
    }
}

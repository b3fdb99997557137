/*
 * Maps a rule to its name, as a CharSequence for use as a selector function.
 */
package com.privarix.app.lightning

import com.privarix.app.data.model.Rule

internal object LightningToolsListRulesName : Function1<Rule, CharSequence> {
    override operator fun invoke(it: Rule): CharSequence {
        return it.name
    }
}

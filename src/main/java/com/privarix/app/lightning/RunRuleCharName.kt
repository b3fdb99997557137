/*
 * Returns a Rule's name typed as CharSequence rather than String.
 */
package com.privarix.app.lightning

import com.privarix.app.data.model.Rule

internal fun runRuleCharName(it: Rule): CharSequence = it.name

/*
 * Returns a Rule's name, with its type taken from Rule.name.
 */
package com.privarix.app.lightning

import com.privarix.app.data.model.Rule

internal fun runRuleName(it: Rule) = it.name

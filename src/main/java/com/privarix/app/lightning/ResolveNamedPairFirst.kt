/*
 * Returns the first string of a pair as a reusable function.
 */
package com.privarix.app.lightning

internal fun pairFirstName(it: Pair<String, String>) = it.first

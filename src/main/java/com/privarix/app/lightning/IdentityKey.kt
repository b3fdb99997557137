/*
 * Sort-key selector that uses the string itself as the key.
 */
package com.privarix.app.lightning

private val IdentityKey: (String) -> Comparable<*> = { it }

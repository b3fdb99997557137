/*
 * Span lookup that returns null for every input string.
 */
package com.privarix.app.lightning

private val LiveSpansIgnore: (String) -> Nothing? = { null }

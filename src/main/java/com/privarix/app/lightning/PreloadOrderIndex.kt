/*
 * Sort key that returns an indexed entry's original position in its list.
 */
package com.privarix.app.lightning

internal object PreloadOrderIndex : (IndexedValue<String>) -> Comparable<*> {
    override fun invoke(it: IndexedValue<String>) = it.index
}

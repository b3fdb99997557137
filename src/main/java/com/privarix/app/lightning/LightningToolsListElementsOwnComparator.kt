/*
 * Sorts UI elements by their own flag, so elements without it come before those with it.
 */
package com.privarix.app.lightning

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class LightningToolsListElementsOwnComparator : Comparator<LightningTools.UiEl> {
    override fun compare(a: LightningTools.UiEl, b: LightningTools.UiEl): Int {
        // False counts as 0 and true counts as 1.
        return compareValues(if (a.own) 1 else 0, if (b.own) 1 else 0)
    }
}

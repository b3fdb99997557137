/*
 * Sorts app entries alphabetically by name, ignoring case by lowercasing both names in the root
 * locale.
 */
package com.privarix.app.lightning

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

class LightningToolsListAppsComparator : Comparator<LtApps.Entry> {
    override fun compare(a: LtApps.Entry, b: LtApps.Entry): Int {
        // Names differing only in case compare as equal.
        return compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
    }
}

/*
 * Exposes LtRealSounds.searchChandra as a function taking a query and result limit.
 */
package com.privarix.app.lightning

/** Adapter for LtRealSounds.searchChandra. */
object ChandraSearch : (String, Int) -> List<LtRealSounds.Item> {
    override fun invoke(query: String, limit: Int) = LtRealSounds.searchChandra(query, limit)
}

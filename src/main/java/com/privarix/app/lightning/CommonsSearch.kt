/*
 * Exposes LtRealSounds.searchCommons as a function taking a query and result limit.
 */
package com.privarix.app.lightning

/** Adapter for LtRealSounds.searchCommons. */
object CommonsSearch : (String, Int) -> List<LtRealSounds.Item> {
    override fun invoke(query: String, limit: Int) = LtRealSounds.searchCommons(query, limit)
}

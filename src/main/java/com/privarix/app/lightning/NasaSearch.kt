/*
 * Exposes LtRealSounds.searchNasa as a function taking a query and result limit.
 */
package com.privarix.app.lightning

/** Adapter for LtRealSounds.searchNasa. */
object NasaSearch : (String, Int) -> List<LtRealSounds.Item> {
    override fun invoke(query: String, limit: Int) = LtRealSounds.searchNasa(query, limit)
}

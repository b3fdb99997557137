/*
 * Exposes LtRealSounds.searchArchive as a function taking a query and result limit.
 */
package com.privarix.app.lightning

/** Adapter for LtRealSounds.searchArchive. */
object ArchiveSearch : (String, Int) -> List<LtRealSounds.Item> {
    override fun invoke(query: String, limit: Int) = LtRealSounds.searchArchive(query, limit)
}

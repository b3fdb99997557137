package com.privarix.app.lightning

/** Sort key for preloading: the rank of the entry's cue name. */
internal object PreloadOrderRank : (IndexedValue<String>) -> Comparable<*> {
    /**
     * Entries with equal rank tie; another key must break the tie.
     */
    override fun invoke(it: IndexedValue<String>) = LtSfx.preloadOrderRank(it.value)
}

package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtRealSounds

/**
 * Sound lookup used by the direct sound check; it always yields no items.
 */
object EmptySoundLookup {
    /**
     * Both arguments are ignored; the result is always empty.
     */
    operator fun invoke(query: String, limit: Int): List<LtRealSounds.Item> = emptyList()
}

package com.privarix.app.lightning

/** Wiring: searches the online real-sound backends. */
internal object OnlineSoundSearch : (String, Int) -> List<LtRealSounds.Item> {
    override fun invoke(q: String, limit: Int): List<LtRealSounds.Item> =
        LtRealSounds.searchOnline(q, limit)
}

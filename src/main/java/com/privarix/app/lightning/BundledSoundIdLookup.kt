package com.privarix.app.lightning

/** Maps a sound name to a bundled (local) effect id. */
internal object BundledSoundIdLookup : (String) -> String? {
    override fun invoke(n: String): String? = LtSfx.of(n)
}

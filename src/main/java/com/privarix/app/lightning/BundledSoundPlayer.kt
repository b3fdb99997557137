package com.privarix.app.lightning

/** Fallback: plays a matching bundled effect for the given real-sound item. */
internal object BundledSoundPlayer : (LtRealSounds.Item) -> Boolean {
    override fun invoke(item: LtRealSounds.Item): Boolean =
        LtRealSounds.bundledId(item, BundledSoundIdLookup)?.let {
            try { LtSfx.playExplicit(it, "real sound fallback") } catch (_: Throwable) { false }
        } == true
}

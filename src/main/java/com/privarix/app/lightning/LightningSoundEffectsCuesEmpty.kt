package com.privarix.app.lightning

/** Supplies an empty cue string. */
internal object LightningSoundEffectsCuesEmpty : () -> String {
    /**
     * Every call returns an empty string; this object holds no state.
     */
    override fun invoke() = ""
}

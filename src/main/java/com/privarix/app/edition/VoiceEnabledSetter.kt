package com.privarix.app.edition

/** Forwards the MAX voice-enabled toggle to the settings view-model. */
internal class VoiceEnabledSetter(
    private val vm: MaxSettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        // p1 is the new toggle state and is passed through unchanged.
        vm.setVoiceEnabled(p1)
    }
}

package com.privarix.app.edition

/** Opens the fingerprint prompt from MAX settings. */
internal class ExtraFeatureSettingsFingerprintAction(
    private val vm: MaxSettingsViewModel
) : () -> Unit {
    override fun invoke() {
        // Each call asks the view-model to open the prompt again.
        vm.openFingerprintPrompt()
    }
}

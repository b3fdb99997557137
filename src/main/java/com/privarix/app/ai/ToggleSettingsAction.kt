package com.privarix.app.ai

import androidx.compose.runtime.MutableState

/** Action that toggles the settings visibility. */
private class ToggleSettingsAction(
    private val showSettings: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call flips the stored flag, so two calls restore it.
     */
    override fun invoke() {
        showSettings.value = !showSettings.value
    }
}

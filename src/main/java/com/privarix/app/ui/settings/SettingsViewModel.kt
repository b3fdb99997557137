package com.privarix.app.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.privarix.app.data.repository.InstantTriggerPrefs
import com.privarix.app.data.repository.VolumeTimingPrefs
import com.privarix.app.input.KeyInputHub
import com.privarix.app.util.AccessibilityUtils
import com.privarix.app.util.L10n

/** What the settings screen reads and changes: the timing stores, live key status and language. */
class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    val volumeTiming = VolumeTimingPrefs(app)
    val instantPrefs = InstantTriggerPrefs(app)

    fun isServiceEnabled(): Boolean = AccessibilityUtils.isServiceEnabled(getApplication())
    fun openAccessibilitySettings(): Boolean = AccessibilityUtils.openAccessibilitySettings(getApplication())

    fun powerStatusAr(): String = KeyInputHub.powerStatusAr(getApplication())
    fun volumeStatusAr(): String = KeyInputHub.volumeStatusAr(getApplication())

    /** The chosen language tag; "" follows the system. */
    fun languageTag(): String = L10n.currentTag(getApplication())

    /** Saves the language and hands it to the platform, which recreates the screens in it. */
    fun selectLanguage(tag: String) = L10n.set(getApplication(), tag)
}

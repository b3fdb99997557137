package com.privarix.app.ui

import androidx.compose.ui.semantics.SemanticsActions
import org.robolectric.RuntimeEnvironment
import com.privarix.app.PrivaRixApp
import com.privarix.app.data.repository.InstantTriggerPrefs
import com.privarix.app.data.repository.VolumeTimingPrefs
import com.privarix.app.util.L10n
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings, language and About, reached from the home screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app = RuntimeEnvironment.getApplication() as PrivaRixApp
    private val ui = Ui()

    // The per-app language is kept by the platform beyond a test: back to the system's.
    @org.junit.After fun systemLanguage() { L10n.onChanged = null; com.privarix.app.edition.Edition.setAppLocales("") }

    @Test
    fun aTimingSliderChangesWhatTheKeyEngineReadsAndResetRestoresTheDefault() {
        ui.start(); ui.click("Settings"); ui.click("set_volume")
        ui.slide("Long press time: 600 ms", 900f)
        assertEquals(900L, VolumeTimingPrefs(app).longPressMs)
        ui.click("Reset to defaults")
        assertEquals(VolumeTimingPrefs.DEFAULT_LONG_MS, VolumeTimingPrefs(app).longPressMs)
    }

    @Test
    fun instantTriggerResetKeepsTheSwitch() {
        val p = InstantTriggerPrefs(app)
        p.enabled = false; p.dwellMs = 1000; p.cooldownMs = 4000
        p.resetToDefaults()
        assertEquals(listOf(false, InstantTriggerPrefs.DEFAULT_DWELL_MS, InstantTriggerPrefs.DEFAULT_COOLDOWN_MS), listOf(p.enabled, p.dwellMs, p.cooldownMs))
    }

    @Test
    fun choosingALanguageRecreatesTheScreenInIt() {
        ui.start(); ui.click("Settings"); ui.click("set_lang"); ui.click("Arabic (Egypt)")
        assertEquals("ar-EG", L10n.currentTag(app))
        // The recreated screen shows the choice and runs in that locale.
        ui.sees("Arabic (Egypt)")
        assertEquals("ar", ui.activity().resources.configuration.locales[0].language)
        ui.click("Back"); ui.sees("0 rules, 0 on")
    }

    @Test
    fun aLanguageTagFallsBackToAnOfferedOne() {
        L10n.set(app, "AR-eg"); assertEquals("ar-EG", L10n.currentTag(app))
        L10n.set(app, "ar-XX"); assertEquals("ar", L10n.currentTag(app))
        L10n.set(app, "fr-FR"); assertEquals("", L10n.currentTag(app))
    }

    @Test
    fun aboutShowsTheVersion() {
        ui.start(); ui.click("About")
        ui.sees("Version 2.3 (build 220)")
        ui.sees(app.packageName)
    }

    @Test
    fun theKeySourceChosenInTheEditionSectionIsKept() {
        ui.start(); ui.click("Settings"); ui.click("set_engine"); ui.click("Shizuku only")
        ui.sees("Keys are read through Shizuku, also with the screen off.")
        assertEquals(com.privarix.app.data.repository.KeySourceMode.SHIZUKU_ONLY, com.privarix.app.data.repository.KeySourcePrefs(app).mode)
    }

    @Test
    fun powerKeyPressesShowInThePowerTestLogUntilItIsCleared() {
        ui.start(); ui.click("Settings"); ui.click("set_power")
        ui.sees("No key events recorded yet.")
        val svc = org.robolectric.Robolectric.setupService(com.privarix.app.service.GestureAccessibilityService::class.java)
        val onKey = svc.javaClass.getDeclaredMethod("onKeyEvent", android.view.KeyEvent::class.java).apply { isAccessible = true }
        val t = android.os.SystemClock.uptimeMillis()
        onKey.invoke(svc, android.view.KeyEvent(t, t, android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_POWER, 0))
        onKey.invoke(svc, android.view.KeyEvent(t, t + 120, android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_POWER, 0))
        ui.sees("Accessibility service: Released Press 1 after")
        ui.click("مسح سجلّ الاختبار")
        ui.sees("No key events recorded yet.")
    }
}

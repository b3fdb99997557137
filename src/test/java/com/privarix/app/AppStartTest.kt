package com.privarix.app

import com.privarix.app.lightning.LightningActivity
import com.privarix.app.ui.Ui
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app starts at the home screen, and each of its entries opens its screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun homeScreenOpensEachSection() {
        Ui.clearRules(RuntimeEnvironment.getApplication() as PrivaRixApp)  // a first start: no rules yet
        val ui = Ui()
        val home = ui.start()
        listOf("PrivaRix", "Rules", "Lightning", "Settings", "About").forEach { ui.sees(it) }

        ui.click("Rules"); ui.sees("Tools"); home.onBackPressedDispatcher.onBackPressed(); ui.idle()
        ui.click("Settings"); ui.sees("Language"); home.onBackPressedDispatcher.onBackPressed(); ui.idle()
        ui.click("About"); ui.sees("Version 2.3 (build 220)"); home.onBackPressedDispatcher.onBackPressed(); ui.idle()
        ui.click("Lightning")
        assertEquals(LightningActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }
}

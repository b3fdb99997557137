package com.privarix.app.roles.assist

import android.app.KeyguardManager
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.widget.TextView
import com.privarix.app.R
import com.privarix.app.lightning.LightningActivity
import com.privarix.app.lightning.LightningSettings
import com.privarix.app.ui.Ui
import com.privarix.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The assistant button: Lightning opens at once, or on a locked phone (when not allowed over the lock screen) after the unlock screen. */
@RunWith(RobolectricTestRunner::class)
class AssistEntryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tts get() = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it) }
    /** The next activity started; meanwhile the phone's speech engine reports ready. */
    private fun next(): Intent? {
        var i: Intent? = null
        waitFor(15_000) { tts?.onInitListener?.onInit(TextToSpeech.SUCCESS); shadowOf(app).nextStartedActivity?.also { i = it } != null }
        return i
    }

    @Test fun lockedPhoneUnlocksThenOpensLightning() {
        Robolectric.buildActivity(AssistEntryActivity::class.java, Intent(Intent.ACTION_ASSIST)).setup()
        next()!!.let { assertEquals(LightningActivity::class.java.name, it.component?.className); assertTrue(it.getBooleanExtra(LightningActivity.EXTRA_TALK, false)) }

        val kg = shadowOf(app.getSystemService(KeyguardManager::class.java))
        kg.setKeyguardLocked(true)
        LightningSettings(app).assistLockScreen = false   // the user's switch: no assistant over the lock screen
        Robolectric.buildActivity(AssistEntryActivity::class.java, Intent(Intent.ACTION_ASSIST)).setup()
        val unlock = next()!!
        assertEquals(AssistUnlockActivity::class.java.name, unlock.component?.className)
        assertEquals(app.getString(R.string.fmd_assist_unlock_first), tts?.lastSpokenText)
        Robolectric.buildActivity(AssistUnlockActivity::class.java, unlock).setup()
        assertEquals(null, shadowOf(app).nextStartedActivity)
        kg.setKeyguardLocked(false)
        assertEquals(LightningActivity::class.java.name, next()?.component?.className)
    }

    @Test fun theLastSessionsLogOpensFromLightningsSettings() {
        Robolectric.buildActivity(AssistEntryActivity::class.java, Intent(Intent.ACTION_ASSIST)).setup()
        next()
        val ui = Ui().also { Ui.freshCompose() }
        Robolectric.buildActivity(LightningActivity::class.java).setup()
        ui.click("설정"); ui.click("lt_speech"); ui.click(app.getString(R.string.fmd_assist_last_log))
        val log = Robolectric.buildActivity(AssistLastLogActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val text = ((log.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text
        assertTrue(text.toString(), text.lines().first().endsWith("ms AssistEntry") && "AssistEntry->Lightning" in text)
    }
}

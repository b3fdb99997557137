package com.privarix.app.lightning

import android.app.Application
import android.speech.tts.Voice
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LightningVoiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun lastTts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Test
    fun replyIsSpokenByThePhoneEngine() {
        val s = LightningSettings(app).apply { voice = "phone" }
        val v = LightningVoice(app, s)
        VoiceKit.pumped { v.speak("It is five past ten.") }
        assertTrue(v.spoke)
        assertEquals("It is five past ten.", lastTts().lastSpokenText)
    }

    @Test
    fun storyLineIsSpokenInTheCastVoice() {
        ShadowTextToSpeech.addVoice(Voice("en-us-x-male", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("en-us-x-female", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        val v = LightningVoice(app, LightningSettings(app).apply { voice = "phone" })
        VoiceKit.pumped { v.speak("The queen smiled. [voice:char=Reem,kind=woman]Welcome home![/voice]") }
        assertEquals(listOf("The queen smiled.", "Welcome home!"), lastTts().spokenTextList)
        assertEquals("en-us-x-female", lastTts().currentVoice.name)
    }
}

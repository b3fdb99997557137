package com.privarix.app.lightning

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.Voice
import java.util.Base64
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** Lightning's speech jobs: listen and answer aloud (Talk tab), test a chosen voice, a story in its cast voices. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LightningTalkTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun spokenQuestionIsHandledAndTheReplySpokenByThePhone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val cn = ComponentName("com.google.android.tts", "com.google.android.tts.RecognitionService")
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(cn)
            addIntentFilterForService(cn, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        val ctl = LightningController(app, CoroutineScope(Dispatchers.Main))
        ctl.s.voice = "phone"; ctl.s.stt = "phone"
        VoiceKit.pumped(each = {
            val r = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }
            if (r?.lastRecognizerIntent != null && !r.isDestroyed) r.triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("what time is it"))
            })
        }) {
            withContext(Dispatchers.Main) { ctl.talk() }
            while (ctl.lines.size < 2 || ctl.busy()) delay(20)
        }
        assertEquals(LightningController.Line(true, "what time is it"), ctl.lines[0])
        val reply = ctl.lines[1].text
        assertEquals(reply, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun anEffectTagInAReplyPlaysThatEffectAfterTheWords() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0) }
        val ctl = LightningController(app, CoroutineScope(Dispatchers.Main))
        ctl.s.voice = "phone"
        LtUserIntent.userSaid("give me some applause")
        LtFxLog.clear()
        VoiceKit.pumped { ctl.say("Well done! [sfx:applause]") }
        assertEquals("Well done!", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        assertTrue(LtFxLog.lines().toString(), LtFxLog.lines().any { "play applause -> MediaPlayer playing=true" in it })
    }

    @Test
    fun chosenCloudVoiceTestSentenceIsFetchedAndPlayed() {
        VoiceKit.install()
        var asked: VoiceKit.Req? = null
        val pcm = ByteArray(9600) { (it % 50).toByte() }
        VoiceKit.https = { r ->
            asked = r
            200 to ("data: {\"type\":\"chunk\",\"data\":\"${Base64.getEncoder().encodeToString(pcm)}\"}\n\n" +
                "data: {\"type\":\"done\"}\n\n").toByteArray()
        }
        var played = 0
        ShadowAudioTrack.addAudioDataListener { _, audio, _ -> played += audio.size }
        val ctl = LightningController(app, CoroutineScope(Dispatchers.Main))
        ctl.s.voice = "cartesia"
        ctl.s.setShared(KeyShare.P.CARTESIA, "sk_car_test_0123456789")
        val msgs = mutableListOf<String>()
        VoiceKit.pumped { testEngineVoice({ msgs += it }, ctl, "cartesia") }
        assertEquals("https://api.cartesia.ai/tts/sse", asked!!.url)
        assertTrue(asked!!.body.contains(app.getString(com.privarix.app.R.string.lt_tts_sample)))
        assertEquals(pcm.size, played)
        assertTrue(msgs.single().startsWith("Cartesia Sonic spoke"))
        assertEquals("cartesia", LightningSettings(app).voice)
    }

    @Test
    fun storyLineIsSpokenInTheCastVoice() {
        ShadowTextToSpeech.addVoice(Voice("en-us-x-male", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("en-us-x-female", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        val v = LightningVoice(app, LightningSettings(app).apply { voice = "phone" })
        VoiceKit.pumped { v.speak("The queen smiled. [voice:char=Reem,kind=woman]Welcome home![/voice]") }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(listOf("The queen smiled.", "Welcome home!"), tts.spokenTextList)
        assertEquals("en-us-x-female", tts.currentVoice.name)
    }
}

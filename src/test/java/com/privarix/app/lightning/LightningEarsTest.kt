package com.privarix.app.lightning

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LightningEarsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun phraseFromThePhoneRecognizerIsHeard() {
        val cn = ComponentName("com.google.android.tts", "com.google.android.tts.RecognitionService")
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(cn)
            addIntentFilterForService(cn, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        val heard = VoiceKit.pumped(each = {
            val r = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }
            if (r?.lastRecognizerIntent != null && !r.isDestroyed) r.triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("what time is it"))
            })
        }) { LightningEars(app).listen("en-US") }
        assertEquals(LightningEars.Heard.Text("what time is it"), heard)
    }
}

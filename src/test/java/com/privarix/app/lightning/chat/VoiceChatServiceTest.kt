package com.privarix.app.lightning.chat

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.robolectric.RuntimeEnvironment
import com.privarix.app.R
import com.privarix.app.idleReadyingEngines
import com.privarix.app.interop.ReaderLink
import com.privarix.app.lightning.LightningSettings
import com.google.gson.JsonObject
import com.privarix.app.lightning.LtCall
import com.privarix.app.lightning.LtProviders
import com.privarix.app.lightning.LtVoicePlan
import com.privarix.app.lightning.TestKeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.lightning.LightningStandIn

@RunWith(RobolectricTestRunner::class)
class VoiceChatServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun keys() {
        TestKeyStore.install()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, "com.futuremagic.permission.LINK")
    }

    @Test
    fun broadcastTogglesVoiceChatOnAndOff() {
        LightningSettings(app).apply { setKey(provider, "k") }
        app.sendBroadcast(Intent(ReaderLink.ACTION_TOGGLE_CHAT).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(VoiceChatService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val svc = Robolectric.buildService(VoiceChatService::class.java).create().get()
        app.sendBroadcast(Intent(ReaderLink.ACTION_TOGGLE_CHAT).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(VoiceChatService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        svc.onDestroy()
    }

    /** One turn of the loop: a recognized phrase goes to the brain, whose streamed reply is spoken
     *  sentence by sentence; "stop" then ends the chat. */
    @Test
    fun heardPhraseGetsAStreamedSpokenReply() {
        val cn = ComponentName("com.google.android.tts", "com.google.android.tts.RecognitionService")
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(cn)
            addIntentFilterForService(cn, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        LightningStandIn("chat-key").use { si ->
            LightningSettings(app).apply { provider = LtProviders.P.OPENAI; setKey(LtProviders.P.OPENAI, "chat-key"); stt = "phone" }
            app.getSharedPreferences("fmd_lightning", 0).edit().putString("base_openai", si.base).commit()
            // Started without the controller's idle pass, so that each speech engine made is seen.
            val svc = Robolectric.buildService(VoiceChatService::class.java).create().get()
            svc.onStartCommand(Intent(app, VoiceChatService::class.java), 0, 1)
            val phrases = ArrayDeque(listOf("what is new", "stop"))
            val answered = HashSet<Intent>()
            val end = System.currentTimeMillis() + 30_000
            val engines = LinkedHashSet<TextToSpeech>()  // the voice's own and any the mic cue makes
            while (svc.loop?.isActive != false && System.currentTimeMillis() < end) {
                val r = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }
                val asked = r?.lastRecognizerIntent
                if (asked != null && VoiceChatService.listening && answered.add(asked) && phrases.isNotEmpty())
                    r.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrases.removeFirst())) })
                idleReadyingEngines(engines)
                Thread.sleep(5)
            }
            assertTrue(si.chatIn.single().get("stream").asBoolean)
            val spoken = engines.map { shadowOf(it).spokenTextList }.first { "You said what is new." in it }
            // The reply's two sentences in turn (the mic cue's spoken word comes between turns), then goodbye.
            val at = spoken.indexOf("You said what is new.")
            assertEquals("That is all.", spoken[at + 1])
            assertEquals(app.getString(R.string.vc_bye), spoken.last())
            svc.onDestroy()
        }
    }

    /** Voice chat's tools carry Lightning's own settings: "speak faster" raises the voice's speed. */
    @Test
    fun selfToolChangesALightningSetting() {
        val svc = Robolectric.buildService(VoiceChatService::class.java).create().get()
        val s = LightningSettings(app)
        val id = LtVoicePlan.resolve(s.voice, s.edition, s.hasEleven)
        val before = s.ttsSpeed(id)
        val r = runBlocking { svc.tools.exec(LtCall("set_assistant_setting",
            JsonObject().apply { addProperty("setting", "speech_rate"); addProperty("value", "faster") })) }
        assertTrue(r.get("ok").asBoolean)
        assertEquals(before + 0.15f, s.ttsSpeed(id), 0.001f)
        svc.onDestroy()
    }
}

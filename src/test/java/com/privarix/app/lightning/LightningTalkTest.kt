package com.privarix.app.lightning

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.Voice
import com.google.gson.JsonParser
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.lightning.SoundStandIn
import stubs.lightning.VoiceStandIn

/** Lightning's speech jobs: listen and answer aloud (Talk tab), test a chosen voice, a story in its cast voices. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LightningTalkTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** The controller's own phone engine (the app's background passes, such as the mic cue clips,
     *  may make other engines after it, so the last one made need not be this). */
    private fun engine(ctl: LightningController) = LightningVoice::class.java.getDeclaredField("tts")
        .apply { isAccessible = true }.get(ctl.voice) as android.speech.tts.TextToSpeech?
    private fun spoken(ctl: LightningController) = shadowOf(engine(ctl)!!).lastSpokenText
    private fun ready(ctl: LightningController) = engine(ctl)?.let { shadowOf(it).onInitListener?.onInit(android.speech.tts.TextToSpeech.SUCCESS) }

    /** The mic is granted and a recognition service is installed. */
    private fun installRecogniser() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val cn = ComponentName("com.google.android.tts", "com.google.android.tts.RecognitionService")
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(cn)
            addIntentFilterForService(cn, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
    }
    /** The newest recogniser, while it is listening. */
    private fun listeningRecogniser() = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }
        ?.takeIf { it.lastRecognizerIntent != null && !it.isDestroyed }

    @Test
    fun spokenQuestionIsHandledAndTheReplySpokenByThePhone() {
        installRecogniser()
        val ctl = LightningController(app, CoroutineScope(Dispatchers.Main))
        ctl.s.voice = "phone"; ctl.s.stt = "phone"
        VoiceKit.pumped(each = {
            ready(ctl)
            listeningRecogniser()?.triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("what time is it"))
            })
        }) {
            withContext(Dispatchers.Main) { ctl.talk() }
            while (ctl.lines.size < 2 || ctl.busy()) delay(20)
        }
        assertEquals(LightningController.Line(true, "what time is it"), ctl.lines[0])
        val reply = ctl.lines[1].text
        assertEquals(reply, spoken(ctl))
    }

    @Test
    fun aSilentUserEndsTheListenAtThePreSpeechWindow() {
        installRecogniser()
        LightningEars.clock = { android.os.SystemClock.uptimeMillis() }   // the window counts the looper's time
        var waited = 0L  // virtual time the recogniser listened to silence
        val heard = VoiceKit.pumped(each = {
            if (listeningRecogniser() != null) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); waited += 100 }
        }) { LightningEars(app).listen("en") }
        LightningEars.clock = { System.currentTimeMillis() }
        assertEquals(LightningEars.Heard.Error(SpeechRecognizer.ERROR_SPEECH_TIMEOUT), heard)
        assertTrue("listened $waited ms", waited <= LtListenWindow.WINDOW_MS)
    }

    @Test
    fun groqDictationTranscribesTheRecordedTurnAndHandlesIt() = VoiceStandIn("gsk_test_0123456789").use { si ->
        TestKeyStore.install()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var at = 0  // one second of speech, then silence
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
                for (i in off until off + n step 2) { b[i] = if (at + i - off < 32000) 0xb8.toByte() else 0; b[i + 1] = if (at + i - off < 32000) 0x0b else 0 }
                at += n; return n
            }
        })
        val ctl = LightningController(app, CoroutineScope(Dispatchers.Main))
        ctl.s.voice = "phone"; ctl.s.stt = "groq"
        ctl.s.setShared(KeyShare.P.GROQ, "gsk_test_0123456789")
        app.getSharedPreferences("fmd_lightning", 0).edit().putString("base_groq", si.groqBase).commit()
        VoiceKit.pumped {
            withContext(Dispatchers.Main) { ctl.talk() }
            while (ctl.lines.none { it.text == "1000 ms of speech" } || ctl.busy()) delay(20)
        }
        ShadowAudioRecord.clearSource()
        assertEquals(listOf("/openai/v1/audio/transcriptions" to "1000 ms of speech"), si.served)
        assertTrue(LightningController.Line(true, "1000 ms of speech") in ctl.lines)
    }

    @Test
    fun anEffectTagInAReplyPlaysThatEffectAfterTheWords() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0) }
        val ctl = LightningController(app, CoroutineScope(Dispatchers.Main))
        ctl.s.voice = "phone"
        LtUserIntent.userSaid("give me some applause")
        LtFxLog.clear()
        VoiceKit.pumped(each = { ready(ctl) }) { ctl.say("Well done! [sfx:applause]") }
        assertEquals("Well done!", spoken(ctl))
        assertTrue(LtFxLog.lines().toString(), LtFxLog.lines().any { "play applause -> MediaPlayer playing=true" in it })
    }

    @Test
    fun chosenCloudVoiceTestSentenceIsFetchedAndPlayed() = VoiceStandIn("sk_car_test_0123456789").use { si ->
        TestKeyStore.install()
        var played = 0
        ShadowAudioTrack.addAudioDataListener { _, audio, _ -> played += audio.size }
        val ctl = LightningController(app, CoroutineScope(Dispatchers.Main))
        ctl.s.voice = "cartesia"
        ctl.s.setShared(KeyShare.P.CARTESIA, "sk_car_test_0123456789")
        app.getSharedPreferences("fmd_lightning", 0).edit().putString("base_cartesia", si.base).commit()
        val msgs = mutableListOf<String>()
        VoiceKit.pumped { testEngineVoice({ msgs += it }, ctl, "cartesia") }
        val sample = app.getString(com.privarix.app.R.string.lt_tts_sample)
        assertEquals(listOf("/tts/sse" to sample), si.served)
        assertEquals(sample.count { it.isLetterOrDigit() } * 24000 * 60 / 1000 * 2, played)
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

    @Test
    fun aRealRecordingFoundOnlinePlaysOnceTheReplyIsSpoken() = SoundStandIn(
        SoundStandIn.Recording("nasa", "Rocket launch", "A rocket lifting off the pad"),
        SoundStandIn.Recording("archive", "Rocket engine test", "A test firing"),
        SoundStandIn.Recording("commons", "Rain on a roof", "Steady rain"),
    ).use { si ->
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0) }
        app.getSharedPreferences("fmd_lightning", 0).edit().putString("base_nasa", si.base)
            .putString("base_commons", si.base).putString("base_archive", si.base).commit()
        val ctl = LightningController(app, CoroutineScope(Dispatchers.Main))
        ctl.s.voice = "phone"
        val found = VoiceKit.pumped { ctl.tools.exec(LtCall("real_sounds", com.google.gson.JsonObject().apply { addProperty("query", "rocket launch") })) }
        assertTrue(found.toString(), found["result"].asString.let {
            it.startsWith("Real recordings: 1. Rocket launch (NASA): A rocket lifting off the pad;") && "Rocket engine test (Internet Archive)" in it })
        VoiceKit.pumped { ctl.tools.exec(LtCall("real_sound_play", com.google.gson.JsonObject().apply { addProperty("n", 1) })) }
        assertTrue(si.served.none { it.startsWith("/asset/rocket_launch/rocket") })
        VoiceKit.pumped(each = { ready(ctl) }) { ctl.say("Here is a rocket lifting off.") }
        // Playing it keeps a copy in the cache.
        val cached = java.io.File(app.cacheDir, "real_sounds/nasa_rocket_launch.wav")
        VoiceKit.pumped { while (!cached.exists()) delay(20) }
        assertTrue(si.served.contains("/asset/rocket_launch/rocket_launch~orig.wav"))
    }

    @Test
    fun aTurnCutAtTheToolRoundLimitLeavesTheNextTurnAnswerable() {
        // Like the real chat API: tool calls that have no tool answer make the request fail.
        val http = { _: String, _: String, _: Map<String, String>, body: String ->
            val msgs = JsonParser.parseString(body).asJsonObject.getAsJsonArray("messages").map { it.asJsonObject }
            val calls = msgs.flatMap { m -> m.getAsJsonArray("tool_calls")?.map { it.asJsonObject["id"].asString }.orEmpty() }
            if (!msgs.mapNotNull { it["tool_call_id"]?.asString }.containsAll(calls))
                LtHttp.Resp(400, """{"error":{"message":"tool_call_ids did not have response messages"}}""")
            else LtHttp.Resp(200, """{"choices":[{"message":{"role":"assistant","content":"","tool_calls":""" +
                """[{"id":"c${msgs.size}","type":"function","function":{"name":"get_time_date","arguments":"{}"}}]}}]}""")
        }
        LtStream.sink = null
        val brain = LtOpenAiBrain({ "https://chat.test" }, { listOf("m") }, { "k" }, { "" },
            exec = { Lt.ok("noon") }, confirm = { true }, http = http, maxRounds = 1)
        runBlocking {
            brain.answer("what time is it", false, "")
            assertEquals("…", brain.answer("and the date", false, "").text)
        }
    }
}

package com.privarix.app.lightning

import android.os.Looper
import android.speech.tts.TextToSpeech
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Test kit for the voice path: runs suspend code off the main thread while the main looper
 *  turns (and the phone TTS reports ready). */
object VoiceKit {

    fun <T> pumped(timeoutMs: Long = 20_000, each: () -> Unit = {}, block: suspend () -> T): T {
        var r: Result<T>? = null
        val t = thread { r = runCatching { runBlocking { block() } } }
        val end = System.currentTimeMillis() + timeoutMs
        while (t.isAlive && System.currentTimeMillis() < end) {
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener?.onInit(TextToSpeech.SUCCESS) }
            each()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return (r ?: throw AssertionError("still running after $timeoutMs ms")).getOrThrow()
    }
}

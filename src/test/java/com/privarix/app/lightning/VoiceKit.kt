package com.privarix.app.lightning

import android.speech.tts.TextToSpeech
import com.privarix.app.idleReadyingEngines
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/** Test kit for the voice path: runs suspend code off the main thread while the main looper
 *  turns (and the phone TTS reports ready). */
object VoiceKit {

    fun <T> pumped(timeoutMs: Long = 20_000, each: () -> Unit = {}, block: suspend () -> T): T {
        var r: Result<T>? = null
        val t = thread { r = runCatching { runBlocking { block() } } }
        val end = System.currentTimeMillis() + timeoutMs
        val engines = LinkedHashSet<TextToSpeech>()
        while (t.isAlive && System.currentTimeMillis() < end) {
            each()
            idleReadyingEngines(engines)
            Thread.sleep(5)
        }
        return (r ?: throw AssertionError("still running after $timeoutMs ms")).getOrThrow()
    }
}

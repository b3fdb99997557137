/*
 * Cancellation handler that stops the text-to-speech engine and ignores any exception that stop
 * throws.
 */
package com.privarix.app.lightning

import android.speech.tts.TextToSpeech

internal class StopEngineOnCancel(private val engine: TextToSpeech) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        try {
            engine.stop()
        } catch (e: Exception) {
        }
    }
}

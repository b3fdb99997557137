/*
 * Listens for one fresh utterance id, starts speech or file synthesis, and resumes once on done,
 * stop, error or failed start; failures clear ok, cancellation stops the engine.
 */
package com.privarix.app.lightning

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The OS TTS path: speaks [s] (or writes it to the capture file) and suspends
 * until the utterance is done, stopped or fails.
 */
internal suspend fun phoneSpeak(speech: TextToSpeech, voice: LightningVoice, s: String, ok: Ref.BooleanRef) =
    suspendCancellableCoroutine<Unit> { cont ->
        val id = "lt" + System.nanoTime()
        val t0 = System.nanoTime()
        speech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(u: String?) {
                // Records milliseconds to first audio, e.g. 250,000,000 ns elapsed gives 250.
                if (u == id) voice.lastFirstAudioMs = (System.nanoTime() - t0) / 1_000_000
            }

            override fun onDone(u: String?) {
                // isActive guards against a second resume when several callbacks or a failed start
                // fire.
                if (u == id && cont.isActive) cont.resume(Unit)
            }

            @Deprecated("old api")
            override fun onError(u: String?) {
                if (u == id) ok.element = false
                if (u == id && cont.isActive) cont.resume(Unit)
            }

            override fun onStop(u: String?, interrupted: Boolean) {
                if (u == id && cont.isActive) cont.resume(Unit)
            }
        })
        val cap = voice.capture
        // With capture set, output goes to its file and wavFile is flagged instead of playing
        // aloud.
        val r = if (cap != null) {
            cap.wavFile = true
            speech.synthesizeToFile(s, Bundle(), cap.file, id)
        } else {
            speech.speak(s, TextToSpeech.QUEUE_FLUSH, Bundle(), id)
        }
        // A rejected request marks failure and resumes at once rather than waiting on callbacks.
        if (r != TextToSpeech.SUCCESS) {
            ok.element = false
            if (cont.isActive) cont.resume(Unit)
        }
        cont.invokeOnCancellation {
            try {
                speech.stop()
            } catch (error: Exception) {
            }
        }
    }

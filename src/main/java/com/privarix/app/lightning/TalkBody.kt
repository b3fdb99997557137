package com.privarix.app.lightning

import android.speech.SpeechRecognizer
import com.privarix.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lightning listening. Uses Groq dictation when it is chosen and keyed, otherwise
 * Gemini audio when enabled, then the phone's recognizer, with Whisper and the
 * system recognizer as fallbacks.
 */
internal class TalkBody(private val controller: LightningController) {

    /**
     * Speech and sound output are stopped before the state turns to listening, so neither is still
     * playing while the user speaks.
     */
    suspend fun run() {
        controller.voice.stop()
        controller.sfx.stop()
        controller.setState(LightningController.State.LISTENING)
        controller.setPartial("")

        // User chose a real dictation engine: use it alone, never the OS recognizer.
        if (controller.s.stt == "groq" && controller.s.hasSttKey()) {
            controller.whisper(null)
            return
        }

        // Gemini audio: record locally, then transcribe off the main thread.
        if (controller.geminiEars()) {
            // The finally clears the partial text even if recording throws or the coroutine is
            // cancelled.
            val pcm = try {
                controller.setPartial(controller.str(R.string.lt_listening))
                LtWhisper.record()
            } finally {
                controller.setPartial("")
            }
            // An empty recording ends the turn as no match, while a null one falls through to the
            // phone recognizer.
            if (pcm != null && pcm.isEmpty()) {
                controller.setState(LightningController.State.READY)
                controller.problem(R.string.lt_stt_nomatch, "Gemini audio: no speech")
                return
            }
            if (pcm != null) {
                controller.setState(LightningController.State.THINKING)
                val fromGemini = withContext(Dispatchers.IO) { controller.transcribe(pcm) }
                if (fromGemini != null) {
                    controller.handle(fromGemini)
                    return
                }
                // Gemini gave no text: try the phone's recognizer for this turn instead.
                controller.note("Gemini audio: no text -> phone recognizer")
                // THINKING was set before transcribing, so the state goes back to listening for
                // the phone recognizer.
                controller.setState(LightningController.State.LISTENING)
            }
        }

        // The finally clears the partial text on every outcome, including cancellation.
        when (val heard = try {
            controller.ears.listen(controller.lang()) { controller.heardPartial(it) }
        } finally {
            controller.setPartial("")
        }) {
            is LightningEars.Heard.Text -> controller.handle(heard.text)

            is LightningEars.Heard.Unavailable -> {
                controller.setState(LightningController.State.READY)
                // No recognizer service: try Whisper if allowed, then the system recognizer.
                if (controller.whisperFallback()) {
                    // Returns only when Whisper handled the turn; otherwise the system recognizer
                    // gets its chance.
                    if (controller.whisper("speech recognition service missing")) return
                }
                if (!controller.systemStt(controller.lang())) {
                    controller.problem(R.string.lt_stt_unavailable, "speech recognition service missing")
                }
            }

            is LightningEars.Heard.Error -> {
                controller.setState(LightningController.State.READY)
                // No match, timeout and missing permission are not recognizer faults;
                // only other errors are worth retrying with Whisper.
                val worthTrying = heard.code !in setOf(
                    SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                )
                if (worthTrying && controller.whisperFallback()) {
                    val why = "speech recognizer error ${heard.code} (${controller.sttName(heard.code)})"
                    // If Whisper also fails, the user sees the original recognizer error.
                    if (!controller.whisper(why)) controller.heardError(heard.code)
                } else controller.heardError(heard.code)
            }
        }
    }
}

package com.privarix.app.lightning

import android.content.Intent
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.privarix.app.R
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* The Talk tab's speech-to-text paths besides the phone recognizer (TalkBody): Gemini audio,
   Groq Whisper and the system's voice-input screen, and the words for recognizer errors. */

/** Gemini audio is the chosen recognition and a Gemini key is stored. */
internal fun LightningController.geminiEars(): Boolean =
    s.stt == "gemini" && !s.key(LtProviders.P.GEMINI).isNullOrBlank()

/** The Gemini transcript of a recorded turn; null when it gave no text. */
internal fun LightningController.transcribe(pcm: ByteArray): String? {
    val key = s.key(LtProviders.P.GEMINI) ?: return null
    return LtStt.gemini(key, LtWhisper.wav(pcm), LtStt.hints(act),
        base = s.base(LtProviders.P.GEMINI.id, LtTts.GEMINI_BASE))
}

/** Whisper may stand in when the phone recognizer is missing or fails: a Groq key is stored and
 *  the phone recognizer was not chosen on its own. */
internal fun LightningController.whisperFallback(): Boolean =
    s.stt != "phone" && !s.sttKey().isNullOrBlank()

/** One turn through Groq Whisper: record, transcribe, handle. False when no transcript came, so
 *  the caller may try another way. */
internal suspend fun LightningController.whisper(why: String?): Boolean {
    why?.let { note("Whisper: $it") }
    val key = s.sttKey()
    if (key.isNullOrBlank()) {
        problem(R.string.lt_stt_groq_nokey, "Groq dictation: no key")
        return false
    }
    setState(LightningController.State.LISTENING)
    val pcm = try {
        setPartial(str(R.string.lt_stt_groq_listening))
        LtWhisper.record()
    } finally {
        setPartial("")
    }
    if (pcm == null) {
        setState(LightningController.State.READY)
        problem(R.string.lt_stt_audio, "Whisper: microphone unavailable")
        return false
    }
    if (pcm.isEmpty()) {
        setState(LightningController.State.READY)
        problem(R.string.lt_stt_nomatch, "Whisper: no speech")
        return true
    }
    setState(LightningController.State.THINKING)
    val r = withContext(Dispatchers.IO) { whisperResult(key, pcm) }
    val text = r.text
    if (text.isNullOrBlank()) {
        setState(LightningController.State.READY)
        problem(R.string.lt_stt_groq_fail, "Whisper: ${r.error?.message ?: "no text"}")
        return false
    }
    handle(text)
    return true
}

/** The system's voice-input screen, for phones without a recognizer service. False when there
 *  is none. */
internal suspend fun LightningController.systemStt(lang: String): Boolean {
    val a = act as? ComponentActivity ?: return false
    val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
    if (i.resolveActivity(a.packageManager) == null) return false
    val heard = CompletableDeferred<String?>()
    val launcher = a.activityResultRegistry.register("lt_system_stt", ActivityResultContracts.StartActivityForResult()) { r ->
        heard.complete(r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull())
    }
    val text = try {
        withContext(Dispatchers.Main) { launcher.launch(i) }
        heard.await()
    } finally {
        launcher.unregister()
    }
    if (text.isNullOrBlank()) problem(R.string.lt_stt_nomatch, "system voice input: nothing heard")
    else handle(text)
    return true
}

/** Tells the user why the recognizer heard nothing. */
internal fun LightningController.heardError(code: Int) {
    val res = when (code) {
        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> R.string.lt_stt_nomatch
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_SERVER,
        SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> R.string.lt_stt_net
        SpeechRecognizer.ERROR_AUDIO -> R.string.lt_stt_audio
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> R.string.lt_mic_denied
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> R.string.lt_stt_lang
        else -> R.string.lt_stt_error
    }
    problem(res, "speech recognizer error $code (${sttName(code)})")
}

/** The recognizer error's name for the log. */
internal fun LightningController.sttName(code: Int): String = when (code) {
    SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "network timeout"
    SpeechRecognizer.ERROR_NETWORK -> "network"
    SpeechRecognizer.ERROR_AUDIO -> "audio"
    SpeechRecognizer.ERROR_SERVER -> "server"
    SpeechRecognizer.ERROR_CLIENT -> "client"
    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "speech timeout"
    SpeechRecognizer.ERROR_NO_MATCH -> "no match"
    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "busy"
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "no permission"
    SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "too many requests"
    SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> "server disconnected"
    SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "language not supported"
    SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "language unavailable"
    SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT -> "cannot check support"
    -100 -> "recognizer keeps failing"
    else -> "error $code"
}

/*
 * Runs one Arabic speech-recognition session at a time and turns its first transcript into an
 * action through ActionExecutor. LtMute begins just before listening and ends on a result, an
 * error or stop. startListening calls stop first, so an older recognizer is torn down before a new
 * one is made. handleCommand tries call phrases, then open-app phrases, and otherwise shows a
 * not-understood toast.
 */
package com.privarix.app.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.lightning.LtMute
import com.privarix.app.util.ActionExecutor
import com.privarix.app.util.AppListHelper
import com.privarix.app.util.L10n
import java.util.Locale

/**
 * Unless one is supplied, actionExecutor is built from the same context.
 */
class VoiceCommandHelper(private val context: Context, private val actionExecutor: ActionExecutor = ActionExecutor(context)) {

    companion object {
        private const val TAG = "VoiceCmd"
    }

    /**
     * This is non-null from startListening until stop, and stop reads it to decide whether a mute
     * is active.
     */
    private var recognizer: SpeechRecognizer? = null

    val isAvailable: Boolean get() = SpeechRecognizer.isRecognitionAvailable(context)

    fun startListening(onResult: ((String) -> Unit)? = null, onError: ((String) -> Unit)? = null) {
        if (!isAvailable) {
            onError?.invoke(L10n.str(context, R.string.voice_unavailable))
            return
        }
        // Destroys any earlier session and ends its mute, so only one recognizer is alive at a
        // time.
        stop()

        recognizer = SpeechRecognizer.createSpeechRecognizer(context).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
                override fun onPartialResults(partialResults: Bundle?) {}

                // The numeric error code is formatted into the message string.
                override fun onError(error: Int) {
                    LtMute.end()
                    onError?.invoke(L10n.str(context, R.string.voice_error, error))
                }

                // onResult receives the raw transcript before handleCommand runs. With no results
                // the transcript is "", and handleCommand returns at its blank check.
                override fun onResults(results: Bundle?) {
                    LtMute.end()
                    val spoken = results
                        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull().orEmpty()
                    Log.d(TAG, "Heard: $spoken")
                    onResult?.invoke(spoken)
                    handleCommand(spoken)
                }
            })
        }

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // Arabic only
        val lang = L10n.currentTag(context).let { if (it.startsWith("ar")) it else "ar" }
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang)
        // Three alternatives are requested, but onResults only uses the first.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)

        // Mute while the recognizer is listening.
        try { com.privarix.app.lightning.LtMute.begin(context) } catch (_: Exception) {}
        recognizer?.startListening(intent)
    }

    fun stop() {
        // Ends the mute only when a session exists, pairing it with the begin in startListening.
        if (recognizer != null) com.privarix.app.lightning.LtMute.end()
        try {
            recognizer?.stopListening()
            recognizer?.cancel()
            recognizer?.destroy()
        } catch (_: Exception) {}
        recognizer = null
    }

    /** Map a recognized sentence to an action. */
    fun handleCommand(spoken: String) {
        // Trimming and lowercasing here also make the blank check and prefix matching
        // case-insensitive for cased scripts.
        val text = spoken.trim().lowercase(Locale("ar"))
        if (text.isBlank()) return

        // Call by name/number
        val callPrefixes = context.resources.getStringArray(R.array.voice_call_prefixes).toList()
        for (p in callPrefixes) {
            // The prefix may sit anywhere in the sentence, and the argument is everything after
            // its first occurrence.
            if (text.startsWith(p) || text.contains(p)) {
                val numberOrName = text.substringAfter(p).trim()
                // Only digits and '+' are kept, so "050 12-34" becomes "0501234". Fewer than three
                // such characters leads to a toast asking to call by name.
                val digits = numberOrName.filter { it.isDigit() || it == '+' }
                if (digits.length >= 3) {
                    actionExecutor.execute(GestureAction(ActionType.CALL_CONTACT, param = digits, displayLabel = digits))
                } else {
                    actionExecutor.execute(GestureAction(ActionType.SHOW_TOAST, param = L10n.str(context, R.string.voice_call_by_name)))
                }
                return
            }
        }

        // Open app by name
        val openPrefixes = context.resources.getStringArray(R.array.voice_open_prefixes).toList()
        for (p in openPrefixes) {
            if (text.startsWith(p) || text.contains(p)) {
                val appName = text.substringAfter(p).trim()
                val apps = AppListHelper.listLaunchableApps(context)
                // An empty name matches no app, although every label contains "".
                val match = if (appName.isEmpty()) null else apps.firstOrNull {
                    it.label.lowercase(Locale.getDefault()).contains(appName) || appName.contains(it.label.lowercase(Locale.getDefault()))
                }
                if (match != null) {
                    actionExecutor.execute(GestureAction(ActionType.OPEN_APP, param = match.packageName, displayLabel = match.label))
                } else {
                    actionExecutor.execute(GestureAction(ActionType.SHOW_TOAST, param = L10n.str(context, R.string.voice_app_not_found, appName)))
                }
                return
            }
        }

        // The toast quotes the original, untrimmed transcript.
        actionExecutor.execute(GestureAction(ActionType.SHOW_TOAST, param = L10n.str(context, R.string.voice_not_understood, spoken)))
    }
}

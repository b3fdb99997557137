package com.privarix.app.lightning

import android.speech.SpeechRecognizer

/**
 * The pre-speech window of one listening turn: a recognizer error that comes before any words,
 * while the window is still open, restarts the recognizer silently (at most [MAX_RESTARTS]
 * times); a recognizer that keeps failing at once hands the turn to the fallback.
 */
object LtListenWindow {

    enum class Act { RETURN, RESTART, FALLBACK }

    const val WINDOW_MS = 8000L
    const val MAX_RESTARTS = 3
    /** Instant errors in a row (the mic never became ready) that mean the recognizer is broken. */
    const val INSTANT_LIMIT = 3

    /** The old behaviour: every error ends the turn as it is. */
    @JvmStatic @Volatile var legacy = false

    /** Errors that say "nothing heard yet" rather than a broken recognizer. */
    private val NOTHING_YET = setOf(
        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
        SpeechRecognizer.ERROR_CLIENT, SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
    )

    fun preSpeechMs(): Long = WINDOW_MS

    /** What to do with error [code] that came [sinceReadyMs] after the mic was ready. */
    fun decide(code: Int, sinceReadyMs: Long, restarts: Int, hadPartial: Boolean, consecInstant: Int): Act = when {
        legacy || hadPartial -> Act.RETURN
        consecInstant >= INSTANT_LIMIT -> Act.FALLBACK
        code in NOTHING_YET && sinceReadyMs < preSpeechMs() && restarts < MAX_RESTARTS -> Act.RESTART
        else -> Act.RETURN
    }
}

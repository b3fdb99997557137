/*
 * Runs one speech-recognition turn on Android's SpeechRecognizer and returns it as a Heard value.
 * listen gives each call a new generation number, loads the legacy switches from settings and may
 * wait for the cue to finish. It then calls listenCoreOnce, which gathers biasing hints, builds a
 * ranked and cached chain of recognition services, and tries them in turn. When an attempt ends in
 * an error, LtListenWindow.decide either allows a silent restart or lets the error stand. once0
 * creates the recognizer on the main thread and turns its callbacks into one suspended result. The
 * last* flags, rec and pipe are shared: callbacks write them and the restart loop and cancelRec
 * read them, while cancel and commitEarly mark a generation so that no further restarts happen.
 */
package com.privarix.app.lightning

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.privarix.app.roles.assist.AssistLog
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Ears of Lightning: the SpeechRecognizer driver. Availability-checked, mapped
 * errors, restarts and fallbacks decided by [LtListenWindow] and [LtHeard].
 */
class LightningEars(internal val c: Context) {

    /**
     * Outcome of one turn: recognized text, a recognizer error code (listen uses -100 to ask for
     * fallback), or no recognizer at all.
     */
    sealed class Heard {
        data class Text(val text: String) : Heard()
        data class Error(val code: Int) : Heard()
        object Unavailable : Heard()
    }

    /**
     * Refetched on each listenCoreOnce attempt and passed to intent, which sends at most 100
     * entries as biasing strings.
     */
    @Volatile var bias: List<String> = emptyList()
    /**
     * Reset from LtListenWindow.preSpeechMs at each listen call; here it is only read for log
     * text.
     */
    @Volatile var winMs = 8000L
    /**
     * Clock time of the first onReadyForSpeech in this turn, 0 until then; listen measures
     * sinceReady from it, or from t0 while it is still 0.
     */
    @Volatile private var winStart = 0L
    @Volatile internal var startedAt = 0L
    /**
     * cancelRec takes and closes this pipe, and stopListening ends its audio.
     */
    internal var pipe: LtMicPipe? = null
    internal var rec: SpeechRecognizer? = null

    /** Whether STT is available right now. */
    fun available(): Boolean = runCatching { SpeechRecognizer.isRecognitionAvailable(c) }.getOrDefault(false)
    /**
     * Requires API 31 or later; any exception counts as unavailable.
     */
    private fun onDeviceAvailable(): Boolean =
        Build.VERSION.SDK_INT >= 31 && runCatching {
            SpeechRecognizer.isOnDeviceRecognitionAvailable(c)
        }.getOrDefault(false)

    /**
     * One listening turn. Errors before any words may silently restart the
     * recognizer within the pre-speech window; a cancelled or committed turn is
     * never restarted.
     */
    @Volatile private var listenGen = 0

    /**
     * The generation taken here lets the restart loop tell whether a newer listen call, a cancel
     * or a commitEarly has overtaken this one.
     */
    suspend fun listen(lang: String, onPartial: (String) -> Unit = {}): Heard {
        listenGen++
        val gen = listenGen
        // Start of the call, used both for the cue wait and as the base of the mic_on log.
        val thisCall = clock()
        try {
            // A failure reading settings is swallowed and leaves both legacy flags as they were.
            val st = LightningSettings(c)
            LtListenWindow.legacy = st.sttPrespLegacy
            LtMicStart.legacy = st.sttParallelLegacy
        } catch (_: Exception) {}
        LtLat.mark("listen_call")
        // Keep the cue's tail out of the mic.
        if (LtMicStart.waitBeforeRecognizer(ownSource())) LtMicCue.awaitEnd(500)
        // Time spent waiting for the cue; it is 0 when no wait was needed.
        val cueWaitMs = clock() - thisCall
        val t0 = clock()
        winMs = LtListenWindow.preSpeechMs()
        winStart = 0
        startedAt = 0
        // Cleared once per turn, not per attempt, so only the first ready of the turn stamps
        // winStart and restarts keep eating the same window.
        readyLogged = false
        listenCallAt = thisCall
        lastCueWait = cueWaitMs
        lastHintsMs = 0; lastChainMs = 0
        // preSilRetry counts silent restarts, and consecInstant counts back-to-back errors that
        // arrive within 250 ms of an attempt's start before the mic was ever ready.
        var preSilRetry = 0
        var consecInstant = 0
        var a0 = clock()
        var h = listenCoreOnce(lang, onPartial, gen)
        while (true) {
            val now = clock()
            if (h !is Heard.Error) return h
            // Example: ready at 1000 and error at 3500 gives sinceReady 2500; with no ready yet,
            // the time is measured from t0.
            val sinceReady = if (winStart > 0) now - winStart else now - t0
            // Errors that come back almost at once without the mic ever being ready
            if (!lastReady && now - a0 < 250L) consecInstant++ else consecInstant = 0
            // Any result other than RESTART ends the call.
            val act = LtListenWindow.decide(
                h.code, sinceReady, preSilRetry, lastHadPartial, consecInstant,
            )
            // Even when decide asks for a restart, a superseded, cancelled or committed
            // generation returns the error as it stands.
            val noOverride = (gen != listenGen || cancelledGen == gen || committed(gen))
            // Example: FALLBACK returns Error(-100), while any other non-restart action returns
            // the original error code.
            if (act != LtListenWindow.Act.RESTART || noOverride) {
                val extra = if (LtListenWindow.legacy) " (legacy, no restart)"
                    else " (restarts=$preSilRetry, window ${(winMs / 1000)}s)"
                LtUsage.add("stt", "error ${h.code} at +${now - t0} ms ready=$lastReady -> $act$extra")
                // -100 asks the caller to fall back.
                return if (act == LtListenWindow.Act.FALLBACK) Heard.Error(-100) else h
            }
            // The restart count feeds decide on the next error, so each restart narrows what it
            // allows.
            preSilRetry++
            LtUsage.add(
                "stt",
                "error ${h.code} at +${now - t0} ms ready=$lastReady " +
                    "no words yet -> silent restart $preSilRetry/3 " +
                    "(${LtListenWindow.preSpeechMs() - sinceReady} ms of the window left)",
            )
            // The log line carries the restart count, the error code and the time since ready, so
            // each restart can be traced.
            AssistLog.mark("stt_presp_restart n=$preSilRetry code=${h.code} since_ready=$sinceReady")
            // Resets the attempt start, so the 250 ms instant-error test measures from this
            // restart.
            a0 = clock()
            h = listenCoreOnce(lang, onPartial, gen)
        }
    }

    /**
     * Tries each service of the chain until one yields text, the turn is committed, or an error
     * that is not retryable comes back.
     */
    private suspend fun listenCoreOnce(lang: String, onPartial: (String) -> Unit = {}, gen: Int = -1): Heard {
        val hintsT0 = System.currentTimeMillis()
        // Device vocabulary biases the recognizer toward the names actually spoken.
        bias = if (LtMicStart.legacy) {
            withContext(Dispatchers.IO) { LtStt.hints(c) }
        } else {
            try { LtStt.hintsNow(c) } catch (_: Exception) { emptyList() }
        }
        val hintsMs = System.currentTimeMillis() - hintsT0
        // listen resets these timings to 0, so only the first attempt of a turn records them.
        if (lastHintsMs == 0L) lastHintsMs = hintsMs
        val arabic = lang.startsWith("ar", ignoreCase = true)
        // The chain is rebuilt at most once a minute.
        val chain = chainCached(arabic)
        // Chain time is the total elapsed time minus the time spent on hints.
        if (lastChainMs == 0L) lastChainMs = System.currentTimeMillis() - hintsT0 - hintsMs
        AssistLog.mark("recognizer_chain=${chain.joinToString(">") { it.flattenToString() }}")
        // With no ranked services it falls back to once, and requests on-device only when the
        // general recognizer is unavailable and the language is not Arabic.
        if (chain.isEmpty()) {
            if (!available() && !onDeviceAvailable()) return Heard.Unavailable
            return once(lang, onDevice = !available() && !arabic, onPartial = onPartial)
        }
        var last: Heard = Heard.Unavailable
        for ((i, cn) in chain.withIndex()) {
            AssistLog.mark("try_recognizer[$i]=${cn?.flattenToString() ?: "default"}")
            try { AssistLog.recognizerPkg = cn?.flattenToString() ?: "default" } catch (_: Exception) {}
            last = onceWith(lang, cn, onPartial)
            if (last is Heard.Text) return last
            // A committed turn keeps this attempt's result instead of trying the next service.
            if (committed(gen)) return last
            // Codes that LtHeard marks retryable move on to the next service; after the last
            // service, the final error is returned.
            if (last is Heard.Error && LtHeard.isRetryableStt(last.code)) {
                AssistLog.mark("stt_err_${last.code}_fallback_next")
                LtUsage.add("stt", "retryable err ${last.code} on ${cn?.packageName}: try next")
                continue
            }
            return last
        }
        return last
    }

    /**
     * Example: a chain built for Arabic at time 0 is served until 59 999 ms; a request for a
     * non-Arabic chain rebuilds it at once.
     */
    private fun chainCached(arabic: Boolean): List<ComponentName> {
        val cached = chainCache
        if (cached != null) {
            val (t, a, _) = cached
            // An empty chain is never served from the cache.
            if (a == arabic && cached.third.isNotEmpty() && System.currentTimeMillis() - t < 60_000) return cached.third
        }
        val fresh = recognizerChain(arabic)
        chainCache = Triple(System.currentTimeMillis(), arabic, fresh)
        return fresh
    }

    /**
     * Lists every installed RecognitionService and lets LtHeard rank the services against this
     * app's package; a failed query gives an empty chain.
     */
    private fun recognizerChain(arabic: Boolean): List<ComponentName> {
        val services = runCatching {
            c.packageManager.queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), 0)
                .map { ComponentName(it.serviceInfo.packageName, it.serviceInfo.name) }
        }.getOrDefault(emptyList())
        val ranked = LtHeard.rankRecognizers(c.packageName, services, arabic)
        return if (ranked.isEmpty()) emptyList() else ranked.map { it }
    }

    private suspend fun onceWith(lang: String, cn: ComponentName?, onPartial: (String) -> Unit): Heard =
        listenOnce(ownSource(), lang, cn, false, onPartial)

    /**
     * Escalates through a quick repeat after a 400 ms pause, the other languages of the chain, a
     * fresh recognizer on its own mic, and finally one on-device try.
     */
    private suspend fun listenCore(lang: String, onPartial: (String) -> Unit = {}): Heard {
        bias = withContext(Dispatchers.IO) { LtStt.hints(c) }
        val any = available()
        val onDevice = !any && onDeviceAvailable()
        if (!any && !onDevice) return Heard.Unavailable
        var r = once(lang, onDevice, onPartial)
        // A retryable error gets one quick retry.
        if (r is Heard.Error && RETRY.contains(r.code)) {
            delay(400)
            r = once(lang, onDevice, onPartial)
        }
        // A language error walks the remaining languages of the chain.
        if (r is Heard.Error && LANG_ERRORS.contains(r.code)) {
            // Skips the chain's first entry and stops at the first result that is not a language
            // error.
            for (alt in LtHeard.langChain(lang).drop(1)) {
                r = once(alt, onDevice, onPartial)
                if (!(r is Heard.Error && LANG_ERRORS.contains(r.code))) break
            }
        }
        if (r is Heard.Error && LtHeard.retryable(r.code, lastHadPartial)) {
            LtUsage.add("stt", "silent retry (${if (lastSilenced) "own capture silenced" else "error ${r.code}"}): fresh recognizer, its own mic, online")
            // Setting silencedHere makes ownSource return false, so later attempts in this
            // instance skip the own source.
            if (lastSilenced) silencedHere = true
            r = listenOnce(false, lang, null, false, onPartial)
        }
        // Online failed: one on-device attempt.
        if (r is Heard.Error && any &&
            (RETRY + LANG_ERRORS).contains(r.code) && onDeviceAvailable()
        ) {
            return once(lang, true, onPartial)
        }
        return r
    }

    // Our own audio source feeding the recognizer (Android 13+), unless beeps must
    // stay audible or the source was refused or silenced.
    private fun ownSource(): Boolean = Build.VERSION.SDK_INT >= 33 && !LtMute.keepBeep && ownSourceOk && !silencedHere

    /**
     * These fields hold per-turn timing and state for logging and the restart decisions.
     */
    @Volatile private var readyLogged = false
    @Volatile private var listenCallAt = 0L
    @Volatile private var lastCueWait = 0L
    /**
     * once0 clears these at each attempt and its callbacks set them; listen and listenCore read
     * them after the attempt ends.
     */
    @Volatile internal var lastHadPartial = false
    @Volatile internal var lastSilenced = false
    @Volatile internal var lastReady = false
    @Volatile private var lastHintsMs = 0L
    @Volatile private var lastChainMs = 0L

    /**
     * Shared by all instances, so a refused own source or a replaced clock affects every
     * LightningEars.
     */
    companion object {
        /**
         * Both listenCore and the on-device fallback use RETRY and LANG_ERRORS to decide which
         * error codes to retry.
         */
        val RETRY = setOf(5, 8, 11, 14)
        val LANG_ERRORS = setOf(12, 13)
        /** Own mic refused its first press (error 3/5/14) => fall back to real mic + muted beeps. */
        val OWN_REFUSED = setOf(3, 5, 14)
        /**
         * Once once clears this flag, ownSource returns false for every instance.
         */
        @Volatile var ownSourceOk = true
        @Volatile var current: SpeechRecognizer? = null
        @Volatile var micReadyAt = 0L
        /**
         * The clock can be replaced; listen and the ready callback use it, while listenCoreOnce
         * and once read System.currentTimeMillis directly.
         */
        @JvmStatic @Volatile var clock: () -> Long = { System.currentTimeMillis() }
        /**
         * Holds the build time, the Arabic flag and the ranked chain.
         */
        @Volatile private var chainCache: Triple<Long, Boolean, List<ComponentName>>? = null

        /**
         * The silence lengths come from settings and default to 2000 and 1600 ms if reading
         * settings throws.
         */
        fun intent(c: Context, lang: String?, bias: List<String> = emptyList(), preferOffline: Boolean = false, forGoogle: Boolean = false): Intent =
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .apply { val lang2 = lang; val tag = if (forGoogle && (lang2.isNullOrBlank() || lang2.startsWith("ar"))) "ar-AE" else lang2.takeUnless { it.isNullOrBlank() }
                    // Example: with forGoogle, a lang of "ar-SA" or a blank lang becomes "ar-AE";
                    // otherwise a blank lang sets no language extras at all.
                    if (!tag.isNullOrBlank()) {
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag)
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, tag)
                    }
                    // Offline is never requested for Arabic or for Google.
                    if (preferOffline && !forGoogle && tag?.startsWith("ar") != true) {
                        try { putExtra("android.speech.extra.PREFER_OFFLINE", true) } catch (_: Exception) {}
                    }
                    // Example: "en-GB" gives [en-GB, ar-AE], "fr-FR" gives [fr-FR, en-US] and a
                    // blank lang gives [ar-AE, en-US].
                    val both = arrayListOf(lang.takeUnless { it.isNullOrBlank() } ?: "ar-AE", if (lang?.startsWith("en") == true) "ar-AE" else "en-US")
                    if (Build.VERSION.SDK_INT >= 34) {
                        putExtra("android.speech.extra.ENABLE_LANGUAGE_DETECTION", true)
                        putStringArrayListExtra("android.speech.extra.LANGUAGE_DETECTION_ALLOWED_LANGUAGES", both)
                        putExtra("android.speech.extra.ENABLE_LANGUAGE_SWITCH", "balanced")
                        putStringArrayListExtra("android.speech.extra.LANGUAGE_SWITCH_ALLOWED_LANGUAGES", both)
                    }
                    // The device's own vocabulary, at most 100 entries.
                    if (Build.VERSION.SDK_INT >= 33 && bias.isNotEmpty()) {
                        // Only the first 100 biasing entries are sent.
                        putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, ArrayList(bias.take(100)))
                    }
                }
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(
                    "android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS",
                    try { LightningSettings(c).silenceCompleteMs().toLong() } catch (_: Exception) { 2000L },
                )
                .putExtra(
                    "android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS",
                    try { LightningSettings(c).silencePossiblyMs().toLong() } catch (_: Exception) { 1600L },
                )
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                .putExtra("calling_package", c.packageName)
    }

    /**
     * One attempt. [onDevice] requests the on-device route; otherwise the default
     * route. With our own mic source, an early refusal (before any partial) falls
     * back to the recognizer's mic with muted beeps and is remembered.
     */
    private suspend fun once(lang: String?, onDevice: Boolean, onPartial: (String) -> Unit): Heard {
        // Without the own source, the recognizer's own mic is used straight away.
        if (!ownSource()) return listenOnce(false, lang, realRecognizer(lang), onDevice, onPartial)
        val t0 = System.currentTimeMillis()
        var sawPartial = false
        // Records whether any partial arrived, so a refusal can be told apart from an error that
        // comes after the user has spoken.
        val wrapped: (String) -> Unit = { w ->
            sawPartial = true
            onPartial(w)
        }
        val res = listenOnce(true, lang, realRecognizer(lang), onDevice, wrapped)
        // Example: error 5 at 1200 ms with no partial clears ownSourceOk and retries on the
        // recognizer's mic, while the same error at 3000 ms is returned as it is.
        if (res is Heard.Error && !sawPartial && res.code in OWN_REFUSED &&
            System.currentTimeMillis() - t0 < 2500L
        ) {
            ownSourceOk = false
            LtUsage.add("stt", "own mic source refused (error ${res.code}): recognizer mic + muted beeps")
            return listenOnce(false, lang, realRecognizer(lang), onDevice, onPartial)
        }
        return res
    }

    /** The recognizer service picked for this language among the installed ones. */
    internal fun realRecognizer(lang: String? = null): ComponentName? = runCatching {
        // A null lang counts as Arabic, as does any lang starting with "ar" in either case; any
        // failure gives null.
        LtHeard.pickRecognizer(
            c.packageName,
            c.packageManager.queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), 0)
                .map { ComponentName(it.serviceInfo.packageName, it.serviceInfo.name) },
            lang?.startsWith("ar", true) != false,
        )
    }.getOrNull()

    /**
     * The coroutine resumes exactly once, from the results, error, start-failure or
     * creation-failure path.
     */
    private suspend fun once0(lang: String, onDevice: Boolean, onPartial: (String) -> Unit, own: Boolean, forceCn: ComponentName? = null): Heard =
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont ->
                var settled = false
                fun done(h: Heard) {
                    if (settled) return
                    settled = true
                    cancelRec()
                    if (cont.isActive) cont.resume(h)
                }
                lastReady = false
                lastHadPartial = false
                lastSilenced = false
                AssistLog.mark("listen_${if (own) "own" else "ext"}")
                // A forced component wins, then on-device on API 31 or later, then the default
                // service; a creation failure yields Unavailable.
                val r = try {
                    when {
                        forceCn != null -> SpeechRecognizer.createSpeechRecognizer(c, forceCn)
                        onDevice && Build.VERSION.SDK_INT >= 31 -> SpeechRecognizer.createOnDeviceSpeechRecognizer(c)
                        else -> SpeechRecognizer.createSpeechRecognizer(c)
                    }
                } catch (_: Exception) {
                    null
                }
                if (r == null) {
                    done(Heard.Unavailable)
                    return@suspendCancellableCoroutine
                }
                // These are stored before listening starts, so cancel and cancelRec can reach the
                // recognizer.
                rec = r
                current = r
                r.setRecognitionListener(object : RecognitionListener {
                    override fun onReadyForSpeech(params: Bundle?) {
                        lastReady = true
                        // Only the turn's first ready stamps the window, the start time and the
                        // shared mic-ready time.
                        if (!readyLogged) {
                            readyLogged = true
                            val now = clock()
                            winStart = now
                            startedAt = now
                            micReadyAt = now
                            LtLat.mark("stt_ready")
                            AssistLog.mark("mic_on=${now - listenCallAt}")
                        }
                    }
                    override fun onBeginningOfSpeech() {}
                    override fun onRmsChanged(rmsdB: Float) {}
                    override fun onBufferReceived(buffer: ByteArray?) {}
                    override fun onEndOfSpeech() {}
                    override fun onPartialResults(b: Bundle?) {
                        // Only the top hypothesis counts; blank partials neither set
                        // lastHadPartial nor reach the caller.
                        val w = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                        if (w != null && w.isNotBlank()) {
                            lastHadPartial = true
                            onPartial(w)
                        }
                    }
                    override fun onResults(b: Bundle?) {
                        val w = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                        // An empty final result becomes ERROR_NO_MATCH, so it goes through the
                        // same error handling as any other error.
                        done(if (w.isNullOrBlank()) Heard.Error(SpeechRecognizer.ERROR_NO_MATCH) else Heard.Text(w))
                    }
                    override fun onError(error: Int) {
                        done(Heard.Error(error))
                    }
                    override fun onEvent(eventType: Int, params: Bundle?) {}
                })
                try {
                    // Offline is preferred exactly when the on-device route was chosen.
                    r.startListening(intent(c, lang, bias, preferOffline = onDevice))
                } catch (_: Exception) {
                    // If startListening throws, the turn ends with ERROR_CLIENT and the recognizer
                    // is torn down.
                    done(Heard.Error(SpeechRecognizer.ERROR_CLIENT))
                }
                // The recognizer may only be touched from the main thread.
                cont.invokeOnCancellation { Handler(Looper.getMainLooper()).post { cancelRec() } }
            }
        }

    /** Cancels any in-flight turn immediately (interleave-cancel, or shutdown). */
    fun cancel() { cancelledGen = listenGen; cancelRec() }

    /**
     * A value of -1 means no generation is marked; listen compares these with its own generation
     * before allowing a restart.
     */
    @Volatile private var cancelledGen = -1
    @Volatile private var committedGen = -1
    /**
     * Set by listenCore when its own capture was silenced; it turns off ownSource for this
     * instance.
     */
    @Volatile var silencedHere = false

    /** Commits the capture already in hand: no restart opens a second window for this turn. */
    fun commitEarly() { committedGen = listenGen }
    /**
     * A gen of -1, the listenCoreOnce default, never counts as committed.
     */
    private fun committed(gen: Int) = gen >= 0 && committedGen == gen

    /**
     * Stops the recognizer and closes the own-mic pipe; ends the mute when a
     * recognizer ran without a pipe.
     */
    internal fun cancelRec() {
        // The pipe is taken and cleared before the recognizer is destroyed, so a second call finds
        // nothing left to close.
        val wasA = rec != null
        val p = pipe; pipe = null
        try { rec?.cancel(); rec?.destroy() } catch (_: Exception) {}
        rec = null
        p?.close()
        // The mute is ended only when a recognizer was running without a pipe.
        if (wasA && p == null) LtMute.end()
    }

    /**
     * Asks the recognizer to wrap up the current turn now instead of waiting out
     * its silence timers; what was heard is kept. Safe from any thread: the stop
     * is posted to the main looper.
     */
    fun stopListening() {
        try {
            // The stop is posted to the main looper because the recognizer may only be touched
            // from the main thread.
            Handler(Looper.getMainLooper()).post {
                // The pipe's audio is ended before the recognizer is asked to stop.
                try { pipe?.endAudio(); rec?.stopListening() } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    /** Whether on-device recognition is available. */
    fun onDeviceOk(): Boolean = onDeviceAvailable()
}

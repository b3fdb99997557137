/*
 * Speaks text through LightningVoice and falls back to the phone's TextToSpeech engine when that
 * voice cannot be built, throws, or runs past 30 seconds. speak launches speakAwait on a shared IO
 * scope and keeps the job so stop can cancel it and halt the phone engine. speakAwait holds a
 * mutex so only one utterance runs at a time. The phone engine is created on first fallback and
 * cached once its init succeeds.
 */
package com.privarix.app.roles

import android.content.Context
import android.speech.tts.TextToSpeech
import com.privarix.app.lightning.LightningSettings
import com.privarix.app.lightning.LightningVoice
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * يفضّل [LightningVoice] ويقع تلقائياً للجوال (TTS) لو ما نجح —
 * بدون ما ننطر للأبد.
 *
 *  - speak() ـ إطلاق-ونسيان.
 *  - speakAwait() ـ suspend: ينطق ويرجع بعد ما يخلص.
 *  - lock: ممنوع تداخل نطقين (يصير تضارب/صمت).
 */
object RoleSpeak {

    private const val UTTER = "fmd60"

    @Volatile private var tts: TextToSpeech? = null
    @Volatile private var job: Job? = null
    /**
     * SupervisorJob keeps one failed speak from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()

    /** إطلاق-ونسيان. */
    fun speak(c: Context, text: String) {
        if (text.isBlank()) return
        val app = c.applicationContext
        // Only the latest job is kept, so stop cannot cancel an earlier job that is still waiting
        // on the lock.
        job = scope.launch { speakAwait(app, text) }
    }

    fun stop() {
        try { job?.cancel() } catch (_: Exception) {}
        try { tts?.stop() } catch (_: Exception) {}
    }

    /**
     * ينطق عبر [LightningVoice] ويرجع بعد ما يخلص. لو انتهت المهلة
     * أو فشل → يقع للجوال (TTS). يقفل عشان ما يصير تداخل.
     */
    suspend fun speakAwait(c: Context, text: String) {
        if (text.isBlank()) return
        lock.withLock {
            // A timeout yields null, and the elvis below turns that into false, which triggers the
            // fallback.
            val ok = withTimeoutOrNull(30_000L) {
                val v = try {
                    LightningVoice(c, LightningSettings(c))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    return@withTimeoutOrNull false
                }
                try {
                    try {
                        v.speak(text)
                    } finally {
                        try { v.release() } catch (_: Exception) {}
                    }
                    true
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    false
                }
            } ?: false
            // phone only queues speech and returns, so the lock is released before phone audio
            // finishes.
            if (!ok) phone(c, text)
        }
    }

    private fun phone(c: Context, text: String) {
        tts?.let {
            try { it.speak(text, TextToSpeech.QUEUE_ADD, null, UTTER) } catch (_: Exception) {}
        } ?: run {
            var holder: TextToSpeech? = null
            holder = TextToSpeech(c.applicationContext) { st ->
                if (st == TextToSpeech.SUCCESS) {
                    try { holder?.language = Locale("ar") } catch (_: Exception) {}
                    try { holder?.speak(text, TextToSpeech.QUEUE_ADD, null, UTTER) } catch (_: Exception) {}
                    // The engine is cached only if none is stored yet, so later fallbacks reuse
                    // it.
                    if (tts == null) tts = holder
                } else {
                    // If init fails, tts stays null, so the next fallback builds a fresh engine.
                    try { holder?.shutdown() } catch (_: Exception) {}
                }
            }
        }
    }
}

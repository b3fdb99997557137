package com.privarix.app.lightning

import android.os.Bundle
import android.speech.tts.TextToSpeech
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Locale
import kotlin.coroutines.resume

/**
 * Speaks a queue of text segments on one [TextToSpeech]. A short silent utterance is inserted
 * where the cast voice changes between segments, and each segment gets its own language, voice,
 * rate and pitch (the cast voice through [LightningVoice.applyCastVoice]). Afterwards pitch and
 * rate go back to 1 and [base], and the call suspends until the utterance listener resumes it.
 * [ok] is set to false when a speak call is not accepted.
 */
suspend fun speakCastQueuedOk(
    engine: TextToSpeech,
    lastId: String,
    items: List<Pair<String, LtCast.Voice?>>,
    voice: LightningVoice,
    base: Float,
    ok: Ref.BooleanRef,
) {
    suspendCancellableCoroutine<Unit> { cont ->
        // One listener for the whole queue, keyed by the last utterance id.
        engine.setOnUtteranceProgressListener(SpeakQueuedListener(lastId, cont, ok))
        // Ids reuse the prefix before the last '_' of lastId, e.g. "q_4" gives "q_0" and gap
        // "q_g1"; the final segment gets lastId only when lastId ends in _(items.size-1).
        val pre = lastId.substringBeforeLast('_')
        items.forEachIndexed { i, (t, v) ->
            val ar = LtNorm.isArabic(t)
            // A short silent gap where the cast voice changes; it has its own utterance id.
            if (i > 0 && items[i - 1].second?.name != v?.name) {
                // The gap uses QUEUE_ADD, so it plays after the previous segment; never before
                // segment 0.
                engine.playSilentUtterance(300L, TextToSpeech.QUEUE_ADD, "${pre}_g$i")
            }
            // A negative result means the locale is unsupported, so the device default is tried
            // instead.
            engine.setLanguage(if (ar) Locale("ar") else Locale.US)
                .let { if (it < 0) engine.setLanguage(Locale.getDefault()) }
            // Without a cast voice, use the user's preferred phone voice for the language
            // (exact name match); best-effort.
            if (v == null) {
                val want = voice.s.phoneVoice(if (ar) "ar" else "en")
                    .takeIf { it.isNotBlank() }
                if (want != null) try {
                    voice.voicesOf(engine).firstOrNull { it.name == want }?.let { engine.voice = it }
                } catch (e: Exception) {
                }
            }
            voice.applyCastVoice(engine, if (ar) "ar" else "en", v)
            // Rate scales base, e.g. base 1.2 and cast speed 0.8 give 0.96.
            engine.setSpeechRate(base * (v?.speed ?: 1f))
            engine.setPitch(v?.pitch ?: 1f)
            // A speak call that is not accepted marks the whole queue as failed.
            if (engine.speak(t, if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD,
                    android.os.Bundle(), "${pre}_$i") != TextToSpeech.SUCCESS
            ) {
                ok.element = false
                if (i == items.lastIndex && cont.isActive) cont.resume(Unit)
            }
        }
        // Reset pitch and rate to the base values.
        engine.setPitch(1f)
        engine.setSpeechRate(base)
        // Registered only after everything is queued; cancelling then stops all queued speech.
        cont.invokeOnCancellation { engine.stop() }
    }
}

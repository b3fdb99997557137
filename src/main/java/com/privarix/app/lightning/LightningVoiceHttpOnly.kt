/*
 * Speaks text through a cloud TTS engine over HTTP, playing one piece while the next is fetched.
 * Invoking it first checks the engine, language support and key. It then fixes the model chain,
 * voice and speed and splits the text. Each piece is fetched with fallback on the IO dispatcher
 * and streamed to a PCM player. Failures are recorded in voice.lastError instead of being thrown.
 */
package com.privarix.app.lightning

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal class LightningVoiceHttpOnly(
    private val id: String,
    private val voice: LightningVoice,
    private val text: String
) {
    /**
     * Returns false before any fetch when the engine, language support or key is missing;
     * otherwise true if any audio played or the voice was stopped.
     */
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        val engine = LtTts.engine(id) ?: return false
        val lang = voice.langOf(text)
        // Only "ar" and "en" are checked here, so any other language code goes ahead.
        if ((lang == "ar" && !engine.arabic) || (lang == "en" && !engine.english)) {
            voice.lastError = LtError(LtError.Kind.FORMAT, "${engine.brand}: no $lang")
            return false
        }
        // A key lookup that throws is treated like a missing key.
        val secret = runCatching { voice.s.ttsKey(engine) }.getOrNull()
        if (secret.isNullOrBlank()) {
            voice.lastError = LtError(LtError.Kind.NO_KEY, engine.brand)
            return false
        }

        val modelPin = LtTts.modelFor(engine, voice.s.ttsModelOf(id))
        val voiceId = voice.voiceOverride?.invoke(id, lang) ?: voice.s.ttsVoice(id, lang)
        val prefs = LtTts.voiceFor(engine, voiceId, lang).let { v ->
            val c = voice.cast
            // With no cast or a narrator, the configured voice is kept; otherwise pickCloudVoice
            // chooses, and a null from it falls back to v.
            if (c == null || c.kind == LtCast.Kind.NARRATOR) v
            else LtCast.pickCloudVoice(engine.voices, lang, v, c.kind, c.idx) ?: v
        }
        val buildCfg = { speed: Float ->
            LtTts.Cfg(secret, "", "", modelPin, prefs, speed, lang, style = voice.styleNow(),
                base = voice.s.base(id, ""))
        }
        var cfg = buildCfg(voice.s.ttsSpeed(id))
        val defaultModels = LtTts.modelChain(engine, voice.s.ttsModelOf(id))
        var models = defaultModels
        val t0 = System.nanoTime()
        var played = false
        val player = voice.PcmPlayer()
        val pieces = if (LtTts.streamsWhole(id)) {
            LtTts.chunks(text, engine.maxChars)
        } else {
            LtTts.speechPieces(text, engine.maxChars)
        }
        // A null limit means the first piece waits with no deadline.
        val slowMs = voice.slowLimitMs(id)

        val fetchPiece = { piece: String, c: LtTts.Cfg, m: List<String> ->
            scope.async(Dispatchers.IO) {
                LtTts.openWithFallback(id, piece, c, m, fetchOpener, budgetMs = LtVoicePlan.CLOUD_BUDGET_MS)
            }
        }

        // The next piece is fetched while the current one plays.
        var pending: Deferred<Pair<LtTts.Audio, LtTts.Cfg>>? = null
        try {
            for (i in pieces.indices) {
                if (voice.stopped) break
                scope.ensureActive()
                // Reuses the prefetched job when one exists and clears pending, so the finally
                // block cannot cancel a job this iteration still awaits.
                val job = pending ?: fetchPiece(pieces[i], cfg, models)
                pending = null
                // Only the first piece is bounded by slowMs; a timeout throws a NET error, caught
                // below, so the call returns played.
                val (audio, used) = if (i == 0 && slowMs != null) {
                    withTimeoutOrNull(slowMs) { job.await() } ?: run {
                        // release the audio if the abandoned fetch still completes
                        job.invokeOnCompletion { cause ->
                            if (cause == null) scope.launch { runCatching { job.await().first.close() } }
                        }
                        throw LtError(LtError.Kind.NET, "slow: no audio after $slowMs ms")
                    }
                } else {
                    job.await()
                }
                cfg = used
                // Once a model answers, later pieces use only that model and its config instead of
                // retrying the whole fallback chain.
                models = listOf(used.model)  // pin piece chain to the model that answered
                // The next fetch starts before the current piece plays.
                if (i + 1 < pieces.size) pending = fetchPiece(pieces[i + 1], cfg, models)

                val request = LtTts.request(id, pieces[i], cfg)
                voice.current = audio
                val done = try {
                    // Set once, from t0 in milliseconds, only while it is still negative.
                    if (voice.lastFirstAudioMs < 0) voice.lastFirstAudioMs = (System.nanoTime() - t0) / 1_000_000
                    player.stream(audio.input, audio.rate,
                        if (request.nativeSpeed) 1f else cfg.speed) { played = true }
                    !voice.stopped
                } catch (e: Throwable) {
                    voice.current = null
                    audio.close()
                    throw e
                }
                voice.current = null
                // Fully played audio is finished; audio cut short by a stop is closed.
                if (done) audio.finish() else audio.close()
            }
            player.drain()
            // A user stop counts as success even if nothing played.
            return played || voice.stopped
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not recorded as a voice error.
            throw e
        } catch (e: LtError) {
            voice.lastError = e
            return played
        } catch (e: IOException) {
            voice.lastError = LtError(LtError.Kind.NET, e.javaClass.simpleName)
            return played
        } catch (e: Exception) {
            voice.lastError = LtError(LtError.Kind.FORMAT, "audio ${e.javaClass.simpleName}")
            return played
        } finally {
            // Any prefetch still pending is cancelled; the player is released on every exit path.
            pending?.let { next ->
                next.cancel()
                // release the audio if the prefetch finished before the cancel
                next.invokeOnCompletion { cause ->
                    if (cause == null) scope.launch { runCatching { next.await().first.close() } }
                }
            }
            player.release()
        }
    }
}

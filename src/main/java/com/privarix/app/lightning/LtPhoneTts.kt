package com.privarix.app.lightning

import android.content.Context
import android.speech.tts.TextToSpeech
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reads the TTS engines/voices already installed on the phone.
 * Each query spins up a fresh TextToSpeech, reads, and shuts it down.
 */
object LtPhoneTts {

    data class V(val name: String, val locale: String, val network: Boolean)

    /**
     * Returns null on any failure: construction, initialisation or f itself.
     */
    private suspend fun <T> with(c: Context, pkg: String?, f: (TextToSpeech) -> T): T? =
        withContext(Dispatchers.Main) {
            val ready = CompletableDeferred<Boolean>()
            /**
             * A blank package is passed as null, which selects the default engine.
             */
            val t = try { TextToSpeech(c.applicationContext,
                { st -> ready.complete(st == TextToSpeech.SUCCESS) },
                pkg?.takeIf { it.isNotBlank() }) } catch (e: Throwable) { return@withContext null }
            try {
                // Waits at most 8000 ms for the init listener. A timeout or a non-SUCCESS status
                // both give null, so callers fall back to an empty list.
                val ok = withTimeoutOrNull(8000) { ready.await() } ?: false
                if (!ok) return@withContext null
                // The finally block shuts the engine down right after this, so f must copy out
                // what it needs rather than keep the TextToSpeech.
                return@withContext f(t)
            } catch (e: Throwable) { return@withContext null }
            finally { try { t.shutdown() } catch (e: Exception) {} }
        }

    /** Installed TTS engines → [packageName to label]. */
    suspend fun engines(c: Context): List<Pair<String, String>> =
        with(c, null) { it.engines.map { e -> e.name to (e.label ?: e.name) } } ?: emptyList()

    /** Installed, usable voices for [pkg] filtered to ar/en. Arabic voices first, then by locale and name.
     *  An empty list is returned when the voices couldn't be loaded. */
    suspend fun voices(c: Context, pkg: String?): List<V> =
        with(c, pkg) { t ->
            t.voices.orEmpty()
                .filter { it.locale.language in setOf("ar", "en") && it.features.orEmpty().none { f -> f == "notInstalled" } }
                .map { V(it.name, it.locale.toLanguageTag(), it.isNetworkConnectionRequired) }
                .sortedWith(compareBy({ !it.locale.startsWith("ar") }, { it.locale }, { it.name }))
        } ?: emptyList()
}

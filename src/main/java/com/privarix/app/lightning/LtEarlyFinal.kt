package com.privarix.app.lightning

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.selects.select
import java.util.Locale

/**
 * `LtEarlyFinal` — early-final pick between two racing transcription results.
 * When the early transcript lands first with text, the main result only replaces it
 * if it lands within the grace window; otherwise the early is kept.
 */
object LtEarlyFinal {
    /**
     * Read by pick on whichever thread resumes it, so a change takes effect at the next early that
     * lands.
     */
    @Volatile
    var ON: Boolean = true

    const val BG_CAP_MS: Long = 1500

    /** How long after the early shows we still listen for the main final. */
    const val GRACE_MS: Long = 30

    /**
     * A non-empty early result that was (or would have been) shown.
     */
    data class Early(val text: String)

    /**
     * Wait-and-pick over two racing transcription candidates.
     *
     * - Returns the result of `deferred` directly when it lands first.
     * - When `early` lands first with text, the main result is awaited for at most
     * `graceMs`; a non-null result within that window is returned, otherwise the [Early].
     * - Toggle-OFF (`ON == false`) or a blank early ⇒ plain `deferred.await()`.
     * - If `deferred` is already complete when the early lands, its result is returned.
     */
    suspend fun <T> pick(deferred: Deferred<T>, early: Deferred<String>, graceMs: Long = GRACE_MS): Any? {
        // `select` reports which result won the first-land race.
        val first = select<Any?> {
            // When both results are already complete, select prefers the first clause, so the main
            // result wins a tie.
            deferred.onAwait { it }
            early.onAwait { Early(it) }
        }
        if (first !is Early) return first // main result landed first
        if (!ON || first.text.isBlank()) return deferred.await() // disabled or blank early → wait for the main result
        /**
         * Needed when graceMs is 0: withTimeoutOrNull returns null at once for a non-positive
         * timeout, which would drop a finished main result.
         */
        if (deferred.isCompleted) return deferred.await()
        /**
         * A main result of null is treated like a timeout, so the early is kept.
         */
        return withTimeoutOrNull(graceMs.coerceAtLeast(0)) { deferred.await() } ?: first
    }

    /**
     * Agreement for keep-vs-replace: ignore case and punctuation/whitespace.
     */
    fun same(a: String?, b: String?): Boolean = norm(a.orEmpty()) == norm(b.orEmpty())

    /**
     * Example: "Hello, World!" becomes "helloworld". The listed code-point ranges are removed too.
     */
    fun norm(s: String): String =
        s.lowercase().replace(Regex("[\\p{P}\\p{S}\\s\\u064B-\\u0652\\u0640]+"), "")
}

package com.privarix.app.lightning

import android.util.Log

object LtFallback {
    // Error kinds for which the next provider is tried; any other kind propagates.
    private val NEXT = setOf(
        LtError.Kind.QUOTA, LtError.Kind.HTTP,
        LtError.Kind.NET, LtError.Kind.NO_KEY, LtError.Kind.EMPTY, LtError.Kind.KEY
    )

    /** Ordered, deduped provider list starting with the chosen one, followed by the other
     *  providers (Gemini, Groq, OpenAI) that have a key. */
    fun order(chosen: LtProviders.P, hasKey: (LtProviders.P) -> Boolean): List<LtProviders.P> =
        (listOf(chosen) + listOf(LtProviders.P.GEMINI, LtProviders.P.GROQ, LtProviders.P.OPENAI)
            .filter { it != chosen && hasKey(it) }).distinct()

    /** Runs [call] against each provider in [order] until one succeeds. Falls through to the
     *  next provider only on error kinds in [NEXT]; anything else propagates immediately.
     *  If every provider fails, the *first* error is rethrown; with no providers at all a
     *  NO_KEY error is thrown. */
    suspend fun <T> run(order: List<LtProviders.P>, call: suspend (LtProviders.P) -> T): T {
        var first: LtError? = null
        for (p in order) {
            try {
                return call(p)
            } catch (e: LtError) {
                if (e.kind !in NEXT) throw e
                // Tags the error with the provider that raised it when the call left it blank, so
                // the rethrown error names its source.
                if (e.provider.isBlank()) e.provider = p.id
                // Only the first error is kept, so the chosen provider's failure is what callers
                // see.
                if (first == null) first = e
                Log.w("Lightning", "fallback: provider=${p.id} kind=${e.kind} http=${e.status} ${e.detail.take(80)} -> next provider")
            }
        }
        // An empty order list lands here and throws NO_KEY.
        throw first ?: LtError(LtError.Kind.NO_KEY)
    }
}

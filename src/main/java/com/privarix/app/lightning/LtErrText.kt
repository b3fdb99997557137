package com.privarix.app.lightning

import android.content.Context
import com.privarix.app.R

/**
 * Readable text for provider errors. Kept separate from `LtError`.
 */
object LtErrText {
    /**
     * Only an exactly empty name maps to "Lightning". Other unknown names are capitalised, so
     * "xyz" becomes "Xyz".
     */
    fun name(p: String): String = when (p) {
        "gemini" -> "Gemini"
        "groq" -> "Groq"
        "openai" -> "OpenAI"
        "" -> "Lightning"
        else -> p.replaceFirstChar { it.uppercase() }
    }

    /**
     * Localized message or null (→ keep the plain error). `fallbackProvider` = the provider
     * used when e.provider is blank.
     */
    fun of(c: Context, e: LtError, fallbackProvider: String): String? {
        val n = name(e.provider.ifBlank { fallbackProvider })
        // Order matters. A "nofree" 429 has kind HTTP, so it gets the model message rather than
        // the quota one. modelMissing is checked before the generic HTTP status message.
        return when {
            e.kind == LtError.Kind.NO_KEY -> c.getString(R.string.lt_err_nokey2, n)
            // An empty status argument is passed when none was parsed.
            e.kind == LtError.Kind.KEY -> c.getString(R.string.lt_err_key2, n, e.status.takeIf { it > 0 }?.toString() ?: "")
            e.kind == LtError.Kind.QUOTA -> c.getString(R.string.lt_err_quota2, n)
            e.modelMissing -> c.getString(R.string.lt_err_model, n)
            e.kind == LtError.Kind.NET -> c.getString(R.string.lt_err_net2, n)
            // HTTP without a parsable status, EMPTY and FORMAT return null.
            e.kind == LtError.Kind.HTTP && e.status > 0 -> c.getString(R.string.lt_err_http, n, e.status.toString())
            else -> null // no specific message
        }
    }
}

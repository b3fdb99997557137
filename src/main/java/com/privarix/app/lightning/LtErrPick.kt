package com.privarix.app.lightning

/**
 * `LtErrPick` — error-priority rule.
 *
 * The first error is kept, except that a QUOTA error is replaced by a newer error
 * that is neither QUOTA nor NET. Pure (no android classes).
 */
object LtErrPick {
    /**
     * Gemini 429 classification: if the message says `limit: 0` (no free tier for that key)
     * → `HTTP` with a "nofree" marker (reported as a missing model via [LtError.modelMissing]);
     * otherwise → `QUOTA`. The detail is truncated to 200 characters.
     */
    fun gemini429(msg: String): LtError = if (Regex("(?i)limit:\\s*0\\b|free_tier.*limit.*\\b0\\b").containsMatchIn(msg))
        /**
         * The "nofree" text makes LtError.modelMissing true. take(200) counts the prefix, so long
         * messages lose their tail.
         */
        LtError(LtError.Kind.HTTP, "429 nofree $msg".take(200))
    else LtError(LtError.Kind.QUOTA, "429 $msg".take(200))

    fun pick(old: LtError?, e: LtError): LtError {
        // Examples: old QUOTA, new HTTP gives new; old QUOTA, new NET keeps old; a non-QUOTA old
        // is always kept.
        return if (old == null || ((old.kind == LtError.Kind.QUOTA && e.kind != LtError.Kind.QUOTA) && e.kind != LtError.Kind.NET)) e else old
    }
}

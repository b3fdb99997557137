package com.privarix.app.lightning

/**
 * Maps a match to a sound token: group 1 names the cue, group 2 its number (0 when missing or not
 * a number). Yields null when the cue is unknown.
 */
internal object SplitFxToken : (MatchResult) -> String? {
    /**
     * Numbers beyond Int range also become 0, e.g. "99999999999" gives 0.
     */
    override fun invoke(m: MatchResult): String? =
        LtSfx.of(m.groupValues[1])?.let { cue ->
            LtSfx.token(cue, m.groupValues[2].toIntOrNull() ?: 0)
        }
}

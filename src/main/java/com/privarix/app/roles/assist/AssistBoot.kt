package com.privarix.app.roles.assist

/**
 * Fixed rules for how the bound Assist activity starts up.
 */
object AssistBoot {
    const val FOCUS_MS = 500L
    const val CUE_MS = 500L

    fun explicitStartNeverToggles(): Boolean = true

    fun shouldIgnoreRestart(intentAction: String?): Boolean =
        intentAction.isNullOrBlank()

    fun usesGesturePath(): Boolean = true

    /**
     * Inclusive bound: a wait of exactly 500 ms already counts as timed out.
     */
    fun focusTimedOut(waitedMs: Long): Boolean = waitedMs >= FOCUS_MS
}

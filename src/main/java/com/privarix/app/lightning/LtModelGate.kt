/*
 * Callers stamp the latest model-audio and user-speech times and count tool calls in flight;
 * idle() combines these into one readiness check. Setters are synchronized, while idle() reads the
 * volatile fields without the lock.
 */
package com.privarix.app.lightning

/**
 * Tracks model audio, user speech and tool calls to decide when the model side is idle.
 */
class LtModelGate {
    @Volatile var lastAudioAt = 0L; private set
    @Volatile var lastHeardAt = 0L; private set
    @Volatile var toolsInFlight = 0; private set

    @Synchronized fun audio(now: Long) { lastAudioAt = now }
    @Synchronized fun heard(now: Long) { lastHeardAt = now }
    @Synchronized fun toolCall() { toolsInFlight++ }
    /**
     * Clamped at zero, so an unmatched toolDone cannot drive the count negative.
     */
    @Synchronized fun toolDone() { toolsInFlight = (toolsInFlight - 1).coerceAtLeast(0) }
    @Synchronized fun reset() { toolsInFlight = 0; lastAudioAt = 0; lastHeardAt = 0 }

    /**
     * Example: now=2000, lastAudioAt=1200, lastHeardAt=1500 gives 800 ≥ 700 but 500 < 600, so not
     * idle.
     */
    fun idle(
        now: Long,
        remainingAudioMs: Long,
        quietMs: Long = QUIET_MS,
        userQuietMs: Long = USER_QUIET_MS,
    ): Boolean = toolsInFlight == 0 && remainingAudioMs <= ALREADY_HEARD_AUDIO_MS &&
        now - lastAudioAt >= quietMs && now - lastHeardAt >= userQuietMs

    companion object {
        const val QUIET_MS = 700L
        const val USER_QUIET_MS = 600L
        private const val ALREADY_HEARD_AUDIO_MS = 40L
    }
}

package com.privarix.app.lightning

/**
 * When to start the SpeechRecognizer relative to our own mic pipe.
 */
object LtMicStart {
    @JvmStatic @Volatile var legacy = false

    /**
     * ms waited from [start] until [gateAt] no longer lies ahead, capped at [maxMs].
     * @param gateAt given current=t, the gate instant to compare against.
     */
    fun waited(start: Long, maxMs: Long, legacyRead: Boolean, stepMs: Long = 10,
               gateAt: (Long) -> Long): Long {
        if (legacyRead) {
            val left = gateAt(start) - start
            // Legacy reads the gate only once, at start.
            return if (left > 0) minOf(left, maxMs) else 0L
        }
        var t = start
        // Advances by at most stepMs, never past the gate or the cap, and by at least 1 so the
        // loop ends. Example: start 0, gate 25, step 10 gives 10, 20, 25 and returns 25.
        while (t - start < maxMs && gateAt(t) > t) t += Math.min(stepMs, Math.min(gateAt(t) - t, maxMs - (t - start))).coerceAtLeast(1)
        return t - start
    }

    /**
     * Wait unless our own pipe feeds the recognizer.
     */
    fun waitBeforeRecognizer(ownPipe: Boolean, legacy: Boolean = this.legacy): Boolean =
        legacy || !ownPipe
}

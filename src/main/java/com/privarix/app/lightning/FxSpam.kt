/*
 * Rate-limits triggers with a synchronized sliding window of accepted timestamps. ok() accepts at
 * most three calls whose times lie within 20 000 ms of each other.
 */
package com.privarix.app.lightning

/**
 * Spam-Guard: hoechstens 3 Trigger je 20 s.
 */
object FxSpam {
    const val MAX = 3
    const val WINDOW_MS = 20_000L
    private val ts = ArrayDeque<Long>()

    @Synchronized
    fun ok(now: Long): Boolean {
        // Example: calls at 0, 5000 and 10000 pass and 15000 fails; at 20001 the first entry
        // expires, so that call passes. Rejected calls are not recorded.
        while (ts.isNotEmpty() && now - ts.first() > WINDOW_MS) ts.removeFirst()
        if (ts.size >= MAX) return false
        ts.addLast(now)
        return true
    }

    @Synchronized
    fun reset() = ts.clear()
}

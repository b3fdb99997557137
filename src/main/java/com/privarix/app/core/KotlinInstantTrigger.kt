package com.privarix.app.core

/**
 * Kotlin reference for one instant trigger (posture or fold): a change into a state that
 * [mask] selects fires once the state has held for dwellMs, unless the last firing is less
 * than cooldownMs ago. The first state seen after start or [reset] is the starting point and
 * does not fire; -1 (unknown) drops a pending state.
 *
 * Each call writes out = [fired state or -1, next deadline or -1, result kind]; kinds:
 * 0 nothing, 1 waiting for the dwell, 2 fired, 3 dropped in cooldown.
 */
class KotlinInstantTrigger {
    private var last = -1
    private var pending = -1
    private var since = 0L
    private var lastFire = NONE

    fun observe(state: Int, now: Long, dwellMs: Long, cooldownMs: Long, mask: Int, out: LongArray) {
        if (state < 0) pending = -1
        else if (state != last) {
            pending = if (last >= 0 && state < 32 && (mask shr state) and 1 == 1) state else -1
            since = now
            last = state
        }
        tick(now, dwellMs, cooldownMs, mask, out)
    }

    fun tick(now: Long, dwellMs: Long, cooldownMs: Long, mask: Int, out: LongArray) {
        out[0] = -1; out[1] = -1; out[2] = 0
        val p = pending
        if (p < 0) return
        if (now < since + dwellMs) { out[1] = since + dwellMs; out[2] = 1; return }
        pending = -1
        if (lastFire != NONE && now - lastFire < cooldownMs) { out[2] = 3; return }
        lastFire = now
        out[0] = p.toLong(); out[2] = 2
    }

    fun reset() {
        last = -1; pending = -1; since = 0L; lastFire = NONE
    }

    private companion object { const val NONE = Long.MIN_VALUE }
}

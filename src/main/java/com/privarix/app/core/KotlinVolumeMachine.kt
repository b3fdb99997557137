/*
 * Turns a stream of volume-up (0) and volume-down (1) key events into gesture results. onKey sends
 * each event to onDown or onUp, which store presses in a small ring and arm either a long-press
 * timer or an evaluation time. onTick fires whichever of those has passed. Both entry points first
 * reset `out` and end by writing the next wake-up time (or -1) to out[7], and the caller is
 * expected to tick by then. `tm` holds the timings: [0] long-press hold, [1] minimum and [2]
 * maximum gap between different keys, [3] settle delay.
 */
package com.privarix.app.core

import kotlin.math.min

/**
 * Volume-key gesture state machine: tracks presses of the up (0) and down (1) keys
 * and reports the recognised gesture through the `out` array.
 */
class KotlinVolumeMachine {

    /**
     * NONE marks evalAt as unscheduled; RING caps how many presses are stored.
     */
    private companion object { const val RING = 8; const val NONE = Long.MIN_VALUE }

    private var early: KotlinVolEarly? = null

    private var count = 0; private var invalid = false
    private var firstKey = 0; private var firstDown = 0L
    /**
     * Slots are indexed by press number modulo RING and hold the key, the down time and the up
     * time (-1 while still held); past 8 presses the oldest slots are overwritten.
     */
    private val pKey = IntArray(RING); private val pDown = LongArray(RING); private val ringUpAt = LongArray(RING)
    private var upDown = false; private var downDown = false; private var chord = false
    private var same = true
    /**
     * longFired is the key whose long press fired and whose release is still awaited (-1 for
     * none); the other two hold the armed long-press timer.
     */
    private var longFired = -1; private var pendingLongKey = -1; private var pendingLongAt = 0L
    private var evalAt = NONE

    fun setEarly(e: KotlinVolEarly?) { early = e }
    fun longFiredKey(): Int = longFired

    private fun isDown(k: Int) = if (k == 0) upDown else downDown
    private fun setDown(k: Int, v: Boolean) { if (k == 0) upDown = v else downDown = v }
    private fun other(k: Int) = if (k == 0) 1 else 0
    private fun clear() { count = 0; invalid = false }
    private fun push(key: Int, downAt: Long) {
        if (count == 0) { firstKey = key; firstDown = downAt; same = true }
        else if (key != firstKey) same = false
        val i = count % RING; pKey[i] = key; pDown[i] = downAt; ringUpAt[i] = -1; count++
    }
    // Key sequence as bits after a leading 1.
    private fun code(): Long { var c = 1L; for (i in 0 until count) c = (c shl 1) or (pKey[i % RING] and 1).toLong(); return c }
    /**
     * Earliest of the long-press time and the evaluation time, or -1 when neither is armed.
     */
    private fun deadline(): Long {
        val hasA = pendingLongKey >= 0
        val hasB = evalAt != NONE
        return if (hasA && hasB) min(pendingLongAt, evalAt) else if (hasA) pendingLongAt else if (hasB) evalAt else -1L
    }

    /**
     * Defaults: no gesture in out[1], no key in out[3], no deadline in out[7].
     */
    private fun reset(out: LongArray) { out.fill(0); out[1] = -1; out[3] = -1; out[7] = -1 }

    fun onKey(key: Int, down: Boolean, repeat: Int, t: Long, now: Long, tm: LongArray, out: LongArray) {
        reset(out)
        // Other keys change no state but still report the deadline.
        if (key != 0 && key != 1) { out[7] = deadline(); return }
        if (down) onDown(key, repeat, t, now, tm, out) else onUp(key, t, now, tm, out)
        out[7] = deadline()
    }

    private fun onDown(key: Int, repeat: Int, t: Long, now: Long, tm: LongArray, out: LongArray) {
        // Auto-repeat downs are never recorded and only report in out[0] whether this key's solo
        // long press is still held.
        if (repeat > 0) { out[0] = if (longFired == key && !chord && !isDown(other(key))) 1 else 0; return }
        setDown(key, true); out[2] = 1; out[3] = key.toLong()
        // A press while the other key is held starts a chord, which drops every stored press and
        // timer.
        if (chord || isDown(other(key))) { chord = true; cancelAll(); out[2] = 3; out[4] = 1; return }
        // A new press cancels any pending evaluation, which is rescheduled on release.
        evalAt = NONE
        if (count > 0) {
            val li = (count - 1) % RING; val lk = pKey[li]; val ld = pDown[li]; val lu = ringUpAt[li]
            // For the same key again, the sequence restarts with this press if the previous press
            // was released more than tm[3] ago.
            if (lk == key) { val since = if (lu > 0) t - lu else 0L
                if (since > tm[3]) clear() }
            else { val gap = t - ld
                if (lu < 0 || gap < tm[1]) { invalid = true; out[4] = 2; out[5] = gap; out[6] = tm[1] } // TOOCLOSE
                else if (gap > tm[2]) clear() }                                                    // TOOSLOW
        }
        // Each recorded press arms its own long-press timer and replaces any earlier one.
        push(key, t); pendingLongKey = key; pendingLongAt = now + tm[0]
    }

    private fun onUp(key: Int, t: Long, now: Long, tm: LongArray, out: LongArray) {
        setDown(key, false)
        if (pendingLongKey == key) pendingLongKey = -1
        out[3] = key.toLong()
        // A chord ends only once both keys are up, and its presses are never evaluated.
        if (chord) { if (!upDown && !downDown) { chord = false; clear() }; out[2] = 4; return }
        out[2] = 2
        // The release that ends a fired long press is swallowed and starts a fresh sequence.
        if (longFired == key) { longFired = -1; clear(); return }
        val kept = min(count, RING)
        // Searches newest first and stamps the release on the latest unreleased press of this key.
        for (j in 0 until kept) { val i = (count - 1 - j) % RING
            if (pKey[i] == key && ringUpAt[i] < 0) { ringUpAt[i] = t; break } }
        scheduleEval(now, tm)
        if (evalAt != NONE) tryEarly(tm, out)
    }

    private val scratch = LongArray(8)
    private fun tryEarly(tm: LongArray, out: LongArray) {
        val e = early ?: return
        // The early path covers only valid sequences of 2 to 6 presses, and the hook can defer by
        // sequence code.
        if (invalid || count < 2 || count > 6) return
        if (e.mustWait(code())) return
        // Results go into scratch, so a rejected result leaves `out` and the history untouched for
        // the later flush.
        val f = evaluate(tm, scratch)
        if (f[1] < 0) return
        // For a sequence check its concrete code; if it isn't armed, leave it to the normal flush path.
        val armedOk = when (f[1]) {
            21L -> e.armed.hasSeq(f[6])
            else -> e.armed.has(f[1])
        }
        if (!armedOk) return
        // The scheduled flush is cancelled and the history is cleared before the result is copied
        // out.
        evalAt = NONE; clear()
        out[1] = f[1]; out[4] = f[4]; out[5] = f[5]; out[6] = f[6]
    }

    private fun scheduleEval(now: Long, tm: LongArray) {
        evalAt = NONE
        if (upDown || downDown) return
        if (count == 0) return
        var delay = tm[3]
        // After a single press the wait stretches to tm[2] past its down time. For example, with
        // tm[2]=600, tm[3]=300 and a release 100 after the down, the delay becomes 500.
        if (count == 1) { val untilMax = tm[2] - (now - firstDown); if (untilMax > delay) delay = untilMax }
        evalAt = now + delay
    }

    fun onTick(now: Long, tm: LongArray, out: LongArray) {
        reset(out)
        if (pendingLongKey >= 0 && now >= pendingLongAt) onLongTimeout(out)
        // Evaluation runs only when the long-press timeout produced nothing on this tick.
        if (out[1] < 0 && out[4] == 0L && evalAt != NONE && now >= evalAt) { evalAt = NONE; flush(tm, out) }
        out[7] = deadline()
    }

    private fun onLongTimeout(out: LongArray) {
        val k = pendingLongKey; if (k < 0) return; pendingLongKey = -1
        // The timer fires only while its key is held alone and outside a chord.
        if (!isDown(k) || isDown(other(k)) || chord) return
        val cnt = count; val allSame = (count > 0 && same && firstKey == k); val valid = !invalid
        evalAt = NONE; clear()
        // Holding the last press of a valid 2- or 3-press run of one key gives a combined gesture.
        // A run of 4 or more reports its count without setting longFired. Anything else is a plain
        // long press.
        if (cnt >= 2 && allSame && valid) {
            val up = k == 0
            when (cnt) { 2 -> fire(out, if (up) 14L else 16L, -1)
                3 -> fire(out, if (up) 15L else 17L, -1)
                else -> { out[4] = 9; out[5] = cnt.toLong(); return } }
            longFired = k
        } else {
            longFired = k; fire(out, if (k == 0) 2L else 3L, -1)
        }
    }

    /**
     * out[4]=3 marks a fired gesture, out[5] repeats its code, and out[6] carries the gap or -1.
     */
    private fun fire(out: LongArray, g: Long, gap: Long) { out[1] = g; out[4] = 3; out[5] = g; out[6] = gap }

    private fun flush(tm: LongArray, out: LongArray) { evaluate(tm, out); clear() }

    private fun evaluate(tm: LongArray, out: LongArray): LongArray {
        out[1] = -1; out[4] = 0; out[5] = 0; out[6] = 0
        if (count == 0) return out
        if (invalid) { out[4] = 4; return out }
        val k0 = firstKey
        if (same) {
            // Runs of one key map to codes by count: up ×2..5 gives 4..7 and down ×2..5 gives
            // 8..11.
            if (count in 2..5) fire(out, if (k0 == 0) 4L + (count - 2) else 8L + (count - 2), -1)
            else if (count == 1) out[4] = 5
            else { out[4] = 6; out[5] = count.toLong() }
            return out
        }
        if (count == 2) {
            // Two different keys are accepted only when the down-to-down gap lies within [tm[1],
            // tm[2]].
            val gap = pDown[1] - pDown[0]
            if (gap >= tm[1] && gap <= tm[2]) fire(out, if (k0 == 0) 12L else 13L, gap)
            else { out[4] = 7; out[5] = gap }
            return out
        }
        if (count <= 6) {
            for (i in 1 until count) {
                // Only key changes are timed, so repeats of one key inside a mixed sequence have
                // no gap limit.
                if (pKey[i - 1] != pKey[i]) { val gk = pDown[i] - pDown[i - 1]
                    if (gk < tm[1] || gk > tm[2]) { out[4] = 7; out[5] = gk; return out } }
            }
            // The concrete sequence code goes in out[6]; for up, down, up, code() gives binary
            // 1010 = 10.
            fire(out, 21L, -1); out[6] = code(); return out
        }
        out[4] = 8; out[5] = count.toLong(); return out
    }

    private fun cancelAll() { evalAt = NONE; pendingLongKey = -1; longFired = -1; clear() }
    /**
     * Unlike cancelAll, this also forgets held keys and any chord.
     */
    fun reset() { cancelAll(); upDown = false; downDown = false; chord = false }
}

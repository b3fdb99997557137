/*
 * Turns power-key down and up events plus deadline ticks into decisions: a press count after a
 * quiet gap, a hold once the key stays down past tm[2], or a bare-press or five-plus result. onKey
 * advances the state per event and onTick fires whichever deadline is due. Both clear the shared
 * out tuple first and end with done(), which writes the next deadline and running count.
 */
package com.privarix.app.core

import kotlin.math.max

/**
 * Power-key press-count and hold state machine. Each call fills an
 * 8-long out tuple; out[4] is the next deadline (-1 when none).
 */
class KotlinPowerMachine {
    // Sequence
    private var count = 0
    private var held = false
    private var pressed = false
    /**
     * Set by the first release after reset; holds are only scheduled once it is true.
     */
    private var seenUp = false
    private var lastDown = 0L
    private var lastUp = NONE
    private var lastT = 0L
    private var lag = 0L
    private var lost = 0

    // Armed gestures for early release
    private var early: KotlinArmed? = null

    // Deadlines
    private var decideAt = NONE
    private var holdEvt = 0L
    private var holdAt = NONE

    fun setEarly(a: KotlinArmed?) { early = a }

    private fun gap(tm: LongArray) = max(tm[0], 0L)
    /**
     * With the default timings 400, 450, 400, quiet is max(450, 460) = 460 ms and quietNoUp is
     * max(450, 760) = 760 ms.
     */
    private fun quiet(tm: LongArray) = max(tm[1], gap(tm) + 60)
    private fun quietNoUp(tm: LongArray) = max(tm[1], gap(tm) + 300 + 60)

    private fun deadline(): Long = when {
        holdAt != NONE -> holdAt
        decideAt != NONE -> decideAt
        else -> -1
    }

    private fun consume() {
        count = 0; decideAt = NONE; holdAt = NONE; lost = 0; lag = 0
    }

    private fun clearOut(out: LongArray) {
        out[0] = -1; out[1] = 0; out[2] = 0; out[3] = 0
        out[4] = -1; out[5] = 0; out[6] = -1; out[7] = 0
    }

    private fun powerGesture(n: Int): Long = when (n) {
        2 -> 22L
        3 -> 0L
        4 -> 1L
        else -> -1L
    }

    /**
     * Reads count before consume() zeroes it; out[6] is the gap that ended the sequence, or -1
     * when a deadline or early release did.
     */
    private fun finish(out: LongArray, endedByGap: Long) {
        val n = count
        out[7] = lost.toLong()
        consume()
        if (n > 0) {
            out[1] = n.toLong(); out[2] = 1; out[3] = n.toLong()
            out[6] = endedByGap
            out[0] = powerGesture(n)
        }
    }

    private fun fireHold(out: LongArray) {
        val n = count
        out[7] = lost.toLong()
        held = true
        consume()
        val g = when (n) {
            2 -> 18L
            3 -> 19L
            4 -> 20L
            else -> -1L
        }
        // Kind 2 is a hold after 2 to 4 presses, kind 4 a single held press, kind 3 five or more
        // presses.
        if (g >= 0) { out[0] = g; out[2] = 2; out[3] = g }
        else if (n == 1) out[2] = 4 /* bare → plain press */
        else { out[2] = 3; out[3] = n.toLong() } /* five+ → filter */
    }

    private fun done(out: LongArray) {
        out[4] = deadline(); out[5] = count.toLong()
    }

    /**
     * @param tIn the event's own timestamp, clamped to [lastT, now].
     */
    fun onKey(down: Boolean, tIn: Long, now: Long, tm: LongArray, out: LongArray) {
        clearOut(out)
        // Times never run backwards: an event older than the previous one is taken as happening at
        // lastT.
        val t = maxOf(minOf(tIn, now), lastT); lastT = t
        val evLag = (now - t).coerceIn(0L, 600L)

        if (down) {
            if (holdAt != NONE) {
                if (pressed && !held && t >= holdEvt) fireHold(out)
                else holdAt = NONE
            }
            if (held) { held = false; pressed = false }
            if (count > 0) {
                // The gap runs from the last release, or from the last down plus 300 ms if no
                // release followed it; with tm[0]=600, a down 700 ms after a release finishes the
                // old sequence before this press starts a new one.
                val anchor = if (!pressed && lastUp != NONE) lastUp else lastDown
                val lim = if (!pressed && lastUp != NONE) gap(tm) else gap(tm) + 300
                if (pressed && seenUp) lost++
                if ((t - anchor) > lim) finish(out, t - anchor)
            }
            count++
            lag = maxOf(lag, evLag)
            pressed = true
            lastDown = t
            lastUp = NONE
            decideAt = quietNoUp(tm) + t
            // With tm[2]=400, t=1000 and lag 0, holdEvt is 1400 and the hold fires at 1500; a time
            // already past is moved to now+50.
            holdAt = if (seenUp && tm[2] > 0) {
                holdEvt = tm[2] + t
                val h = t + tm[2] + 100
                if (h + lag <= now) now + 50 else h + lag
            } else NONE
            done(out); return
        }

        // UP
        seenUp = true
        lag = maxOf(lag, evLag)
        if (!pressed) { done(out); return }
        val hold = holdAt
        holdAt = NONE
        // A release at or after holdEvt still counts as a hold even if its tick has not run yet.
        if (hold != NONE && !held && t >= holdEvt) fireHold(out)
        pressed = false
        if (held) { held = false; done(out); return }
        if (count <= 0) { done(out); return }
        lastUp = t
        decideAt = quiet(tm) + t
        // Early gate: fire at release when no longer armed sequence can follow.
        val a = early
        if (a != null && a.has(powerGesture(count))
            && !kotlinPowerMustWait(a, count)) finish(out, -1)
        done(out)
    }

    /** Deadline tick: fires a pending hold, else decides an elapsed sequence. */
    fun onTick(now: Long, out: LongArray) {
        clearOut(out)
        var h = holdAt
        if (h != NONE && now >= h) {
            holdAt = NONE
            if (pressed && !held) {
                fireHold(out); done(out); return
            }
        }
        val d = decideAt
        // Decides only when no hold is pending, so a held key is not also counted as presses.
        if (holdAt == NONE && d != NONE && now >= d) finish(out, -1)
        done(out)
    }

    fun reset() {
        count = 0; pressed = false; held = false; seenUp = false
        lastDown = 0; lastUp = NONE; decideAt = NONE; holdAt = NONE
        lost = 0; lastT = 0; lag = 0; holdEvt = 0
    }

    private companion object {
        /** Unset timestamp sentinel. */
        const val NONE = Long.MIN_VALUE
    }
}

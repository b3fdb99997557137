package com.privarix.app.service

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import com.privarix.app.core.FmdCore

/**
 * Power-button (KEYCODE_POWER) gesture detection. The decision state machine is the shared core
 * engine; this class just collects key events, drives one scheduled tick, and reports via [onEvent].
 *
 * The timing array is supplied by [timing] on every key event. [onKeyEvent] returns false so the
 * system still handles the key.
 */
class PowerKeyPressDetector(
    private val timing: () -> LongArray,
    private val onEvent: (Boolean?, Long, Long, LongArray) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val engine = FmdCore.newPower()
    private val out = LongArray(8)

    private val tick = Runnable {
        val now = SystemClock.uptimeMillis()
        engine.onTick(now, out)
        handle(null, now, now)
    }

    fun onKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_POWER) return false
        when (event.action) {
            // Auto-repeat downs (repeatCount > 0) are dropped, so a held key counts as one press.
            KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) onKey(true, event.eventTime)
            KeyEvent.ACTION_UP -> onKey(false, event.eventTime)
        }
        // Never consume: the system still handles the power key.
        return false
    }

    fun onKey(down: Boolean, eventTime: Long) {
        val now = SystemClock.uptimeMillis()
        // Event times of zero or later than now fall back to now, e.g. eventTime 0 gives t = now.
        val t = if (eventTime in 1..now) eventTime else now
        engine.onKey(down, t, now, timing(), out)
        handle(down, t, now)
    }

    private fun handle(down: Boolean?, t: Long, now: Long) {
        // Copy the shared out buffer before reporting, so an onKey re-entered from onEvent cannot
        // overwrite the values being passed on.
        val o = out.copyOf()
        handler.removeCallbacks(tick)
        // Only one tick is ever pending. Slot 4 is the uptime for the next tick, and a negative
        // value means none.
        if (o[4] >= 0) handler.postAtTime(tick, o[4])
        onEvent(down, t, now, o)
    }

    fun reset() {
        handler.removeCallbacks(tick)
        engine.reset()
    }
}

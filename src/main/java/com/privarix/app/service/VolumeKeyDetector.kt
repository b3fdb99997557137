package com.privarix.app.service

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import com.privarix.app.R
import com.privarix.app.core.CoreCodes
import com.privarix.app.core.FmdCore
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.VolumeSequence
import com.privarix.app.data.repository.VolumeTimingPrefs
import com.privarix.app.util.L10n
import com.privarix.app.util.txt

/**
 * Volume / Effect Sequence detection. The sequence state machine is the shared core engine; this
 * class collects key events, drives one scheduled tick, reports the engine's decisions via
 * [onStatus] and fires recognized gestures via [onTrigger].
 *
 * Timing comes from [VolumeTimingPrefs] (forwarded to the engine as a timing array). Whether a key
 * event is consumed is decided by the engine and returned from [onKeyEvent].
 */
class VolumeKeyDetector(
    private val timing: VolumeTimingPrefs,
    private val onTrigger: (GestureType, String) -> Unit,
    private val onStatus: (((android.content.Context) -> String)?, ((android.content.Context) -> String)?) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val engine = FmdCore.newVolume()
    private val out = LongArray(8)

    private val tick = Runnable {
        engine.onTick(SystemClock.uptimeMillis(), tm(), out)
        handle()
    }

    /**
     * The order longPress, minGap, maxGap, quiet is the engine's array layout. It is rebuilt on
     * every call, so changed prefs apply from the next event.
     */
    private fun tm() = longArrayOf(timing.longPressMs, timing.minGapMs, timing.maxGapMs, timing.quietMs)

    fun onKeyEvent(event: KeyEvent): Boolean {
        // An eventTime of 0 or less is replaced by the current uptime.
        val eventTime = if (event.eventTime > 0) event.eventTime else SystemClock.uptimeMillis()
        return when (event.action) {
            KeyEvent.ACTION_DOWN -> onKey(event.keyCode, true, event.repeatCount, eventTime)
            KeyEvent.ACTION_UP -> onKey(event.keyCode, false, 0, eventTime)
            else -> false
        }
    }

    // Drives the engine with an explicit event time + repeat count.
    fun onKey(key: Int, down: Boolean, repeatCount: Int, timeMs: Long): Boolean {
        // Volume up is engine key 0 and volume down is key 1. Any other key is never consumed.
        val c = when (key) {
            KeyEvent.KEYCODE_VOLUME_UP -> 0
            KeyEvent.KEYCODE_VOLUME_DOWN -> 1
            else -> return false // not a volume key
        }
        engine.onKey(c, down, repeatCount, timeMs, SystemClock.uptimeMillis(), tm(), out)
        return handle()
    }

    /**
     * Render the engine decision + schedule the next tick. Returns whether the engine consumed the
     * key event.
     */
    private fun handle(): Boolean {
        // Copy the shared out buffer first, because onStatus or onTrigger may re-enter onKey and
        // overwrite it.
        val o = out.copyOf()

        // Human-readable status for the key event and the engine result.
        val key = if (o[3] == 1L) R.string.vol_key_down else R.string.vol_key_up
        val evText: ((android.content.Context) -> String)? = when (o[2]) {
            1L -> txt(R.string.vol_ev_down, txt(key))
            2L -> txt(R.string.vol_ev_up, txt(key))
            3L -> txt(R.string.vol_ev_down_chord, txt(key))
            4L -> txt(R.string.vol_ev_up_after_chord, txt(key))
            else -> null
        }
        val gapMs = o[5]
        val dispatchGap = o[6]
        val gesture = if (o[1] >= 0) CoreCodes.gesture(o[1]) else null
        // Gesture code 21 carries a sequence code in slot 6 instead of a gap.
        val seq = if (o[1] == 21L) VolumeSequence.fromCode(dispatchGap) else null
        val fired = seq?.let { s -> { c: android.content.Context -> L10n.str(c, R.string.vol_res_fired_seq, VolumeSequence.arrows(s), VolumeSequence.spoken(c, s)) } }
        val resText: ((android.content.Context) -> String)? = when (o[4]) {
            1L -> txt(R.string.vol_res_chord)
            2L -> txt(R.string.vol_res_too_fast, gapMs, dispatchGap)
            3L -> when {
                gesture == null -> null
                fired != null -> fired
                gesture == GestureType.VOLUME_SEQUENCE -> txt(R.string.vol_res_invalid)
                dispatchGap >= 0 -> txt(R.string.vol_res_fired_gap, txt(gesture.labelRes), dispatchGap)
                else -> txt(R.string.vol_res_fired, txt(gesture.labelRes))
            }
            4L -> txt(R.string.vol_res_invalid)
            5L -> txt(R.string.vol_res_single)
            6L -> txt(R.string.vol_res_too_many, gapMs)
            7L -> txt(R.string.vol_res_gap_oor, gapMs)
            8L -> txt(R.string.vol_res_mixed, gapMs)
            9L -> txt(R.string.vol_res_hold_too_many, gapMs)
            else -> null
        }
        // Status is reported only when at least one of the two texts exists.
        if (evText != null || resText != null) onStatus(evText, resText)

        handler.removeCallbacks(tick)
        // Slot 7 is the uptime for the next tick, and a negative value means none. Only one tick
        // is ever pending.
        if (o[7] >= 0) handler.postAtTime(tick, o[7])

        if (gesture != null) {
            if (gesture == GestureType.VOLUME_SEQUENCE) {
                // A sequence triggers only when slot 6 decodes through VolumeSequence.fromCode;
                // otherwise nothing fires.
                seq?.let { s ->
                    val k = VolumeSequence.key(s)
                    Log.i(TAG, "fire sequence $k engine=${FmdCore.engine}")
                    onTrigger(gesture, k)
                }
            } else {
                Log.i(TAG, "fire ${gesture.name} gap=$dispatchGap engine=${FmdCore.engine}")
                onTrigger(gesture, gesture.name)
            }
        }
        // Slot 0 equal to 1 means the engine consumed the key.
        return o[0] == 1L
    }

    fun reset() {
        handler.removeCallbacks(tick)
        engine.reset()
    }

    companion object {
        private const val TAG = "VolumeKeys"
    }
}

package com.privarix.app.data.repository

import android.content.Context
import android.content.SharedPreferences

/**
 * User-tunable timing for volume- and power-gesture recognition. All values
 * are in milliseconds and are clamped to their ranges on read and write.
 *
 * When a volume key is held, Android fires repeated KeyDown events. If
 * [longPressMs] is shorter than [minGapMs], a single long press can look
 * like several sequence events, so the defaults are long ≈ 600, min gap ≈
 * 500, max gap ≈ 1200.
 */
class VolumeTimingPrefs(context: Context) {

    /**
     * Using the application context means this holder never keeps a reference to the Activity or
     * Service context passed in.
     */
    private val prefs =
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /** How long a single key must be held before we treat it as a long-press. */
    var longPressMs: Long
        get() = prefs.getLong(KEY_LONG, DEFAULT_LONG_MS).coerceIn(LONG_RANGE)
        set(v) { prefs.edit().putLong(KEY_LONG, v.coerceIn(LONG_RANGE)).apply() }

    /** Minimum gap between two sequential events that are still considered
     * a continuation. */
    var minGapMs: Long
        get() = prefs.getLong(KEY_MIN_GAP, DEFAULT_MIN_GAP_MS).coerceIn(MIN_GAP_RANGE)
        set(v) { prefs.edit().putLong(KEY_MIN_GAP, v.coerceIn(MIN_GAP_RANGE)).apply() }

    /** Maximum gap for the chain to keep growing. After this, the chain
     * is dispatched. */
    var maxGapMs: Long
        get() = prefs.getLong(KEY_MAX_GAP, DEFAULT_MAX_GAP_MS).coerceIn(MAX_GAP_RANGE)
        set(v) { prefs.edit().putLong(KEY_MAX_GAP, v.coerceIn(MAX_GAP_RANGE)).apply() }

    /** Quiet window after a multi-press commit. */
    var quietMs: Long
        get() = prefs.getLong(KEY_QUIET, DEFAULT_QUIET_MS).coerceIn(QUIET_RANGE)
        set(v) { prefs.edit().putLong(KEY_QUIET, v.coerceIn(QUIET_RANGE)).apply() }

    // ── Power button ─────────────────────────────────────────────────
    // How long to wait before committing a lone (single-tap) power press.
    var powerHoldMs: Long
        get() = prefs.getLong(KEY_POWER_HOLD, DEFAULT_POWER_HOLD_MS)
            .coerceIn(POWER_HOLD_RANGE)
        set(v) = prefs.edit().putLong(KEY_POWER_HOLD, v.coerceIn(POWER_HOLD_RANGE)).apply()

    /** How quickly consecutive power taps must arrive to count as continued
     * clicks. */
    var powerGapMs: Long
        get() {
            // The check runs on the raw stored value, before clamping, so any stored 700 reads
            // back as 400, including one saved through the setter.
            var v = prefs.getLong(KEY_POWER_GAP, DEFAULT_POWER_GAP_MS)
            // A stored old default is migrated to the current default.
            if (v == OLD_POWER_GAP_MS) v = DEFAULT_POWER_GAP_MS
            // Clamping comes after the check, so the replaced value is kept in range too.
            return v.coerceIn(POWER_GAP_RANGE)
        }
        set(v) = prefs.edit().putLong(KEY_POWER_GAP, v.coerceIn(POWER_GAP_RANGE)).apply()

    /** After committing, further power events within this window are
     * absorbed. */
    var powerQuietMs: Long
        get() {
            // As with the power gap: a stored 900 reads back as 450, whatever set it.
            var v = prefs.getLong(KEY_POWER_QUIET, DEFAULT_POWER_QUIET_MS)
            // A stored old default is migrated to the current default.
            if (v == OLD_POWER_QUIET_MS) v = DEFAULT_POWER_QUIET_MS
            return v.coerceIn(POWER_QUIET_RANGE)
        }
        set(v) = prefs.edit().putLong(KEY_POWER_QUIET, v.coerceIn(POWER_QUIET_RANGE)).apply()

    /** Fire a commit early instead of waiting the window out. Default ON. */
    var earlyFire: Boolean
        get() = prefs.getBoolean(KEY_EARLY, true)
        set(v) = prefs.edit().putBoolean(KEY_EARLY, v).apply()

    /** Gesture speed preset: "fast", "very_fast", or "custom" (the sliders
     * above). Fast is the default. */
    var gestureSpeed: String
        get() = prefs.getString(KEY_SPEED, SPEED_FAST) ?: SPEED_FAST
        set(v) = prefs.edit().putString(KEY_SPEED, v).apply()

    /** Back to the default long-press, gap and quiet times of the volume keys. */
    fun resetVolumeDefaults() {
        prefs.edit().remove(KEY_LONG).remove(KEY_MIN_GAP).remove(KEY_MAX_GAP).remove(KEY_QUIET).apply()
    }

    /** Back to the default power-key hold time only. */
    fun resetPowerHold() { prefs.edit().remove(KEY_POWER_HOLD).apply() }

    /** Back to the default power-key gap, quiet and hold times. */
    fun resetPowerDefaults() {
        prefs.edit().remove(KEY_POWER_GAP).remove(KEY_POWER_QUIET).remove(KEY_POWER_HOLD).apply()
    }

    /**
     * SharedPreferences holds change listeners by weak reference, so the caller must keep its own
     * strong reference or callbacks stop.
     */
    fun register(l: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(l)
    }

    /**
     * Volume timing for the selected [gestureSpeed], as
     * `[longPressMs, minGapMs, maxGapMs, quietMs]`.
     *
     * Custom uses the user's sliders as-is. Fast/Very Fast cap the minimum
     * gap and use fixed, shorter max-gap and quiet windows.
     */
    fun volumeTiming(): LongArray = when (gestureSpeed) {
        // Long-press still follows the slider. Min gap is capped, not fixed: a slider at 500 gives
        // 300, a slider at 200 stays 200.
        SPEED_FAST      -> longArrayOf(longPressMs, minOf(minGapMs, 300L), 450L, 320L)
        // Same shape as Fast with tighter caps: a 500 min gap becomes 250, max gap 350, quiet 260.
        SPEED_VERY_FAST -> longArrayOf(longPressMs, minOf(minGapMs, 250L), 350L, 260L)
        else            -> longArrayOf(longPressMs, minGapMs, maxGapMs, quietMs)
    }

    /**
     * Power timing for the selected [gestureSpeed], as
     * `[powerGapMs, powerQuietMs, powerHoldMs]`. The windows are in ms:
     *  - gap    — how quickly consecutive taps must land to count as one chord
     *  - quiet  — how long after a firing further events are absorbed
     *  - hold   — how long to wait before committing a lone press
     *
     * Fast/Very Fast use fixed, shorter gap and quiet windows.
     */
    fun powerTiming(): LongArray = when (gestureSpeed) {
        // Fast: gap and quiet at 300 ms, hold from the slider.
        SPEED_FAST      -> longArrayOf(300L, 300L, powerHoldMs)
        // Very Fast: gap and quiet at 250 ms, hold capped at 350 ms.
        SPEED_VERY_FAST -> longArrayOf(250L, 250L, minOf(powerHoldMs, 350L))
        else            -> longArrayOf(powerGapMs, powerQuietMs, powerHoldMs)
    }

    companion object {
        const val DEFAULT_LONG_MS    = 600L
        const val DEFAULT_MIN_GAP_MS = 500L
        const val DEFAULT_MAX_GAP_MS = 1200L
        const val DEFAULT_QUIET_MS   = 700L

        /**
         * The ranges apply on both read and write, so a stored value outside them, such as 0,
         * reads as the range minimum (300 for long-press).
         */
        val LONG_RANGE     = 300L..2000L
        val MIN_GAP_RANGE  = 50L..1500L
        val MAX_GAP_RANGE  = 300L..3000L
        val QUIET_RANGE    = 300L..1500L

        /**
         * Renaming the file or any key below leaves previously saved values unread, and the
         * getters fall back to defaults.
         */
        private const val NAME           = "volume_timing"
        private const val KEY_LONG       = "long_press_ms"
        private const val KEY_MIN_GAP    = "seq_min_gap_ms"
        private const val KEY_MAX_GAP    = "seq_max_gap_ms"
        private const val KEY_QUIET      = "multi_quiet_ms"
        private const val KEY_POWER_HOLD = "power_hold_ms"
        private const val KEY_POWER_GAP    = "power_gap_ms"
        private const val KEY_POWER_QUIET  = "power_quiet_ms"
        private const val KEY_EARLY        = "early_fire"
        private const val KEY_SPEED        = "gesture_speed"
        /**
         * Any other gestureSpeed string, including an unknown one, takes the else branch and uses
         * the custom sliders.
         */
        const val SPEED_FAST      = "fast"
        const val SPEED_VERY_FAST = "very_fast"
        const val SPEED_CUSTOM    = "custom"

        const val DEFAULT_POWER_HOLD_MS  = 400L
        const val DEFAULT_POWER_GAP_MS   = 400L
        /**
         * The OLD_ values are never written; the getters only compare against them.
         */
        const val OLD_POWER_GAP_MS       = 700L
        const val DEFAULT_POWER_QUIET_MS = 450L
        const val OLD_POWER_QUIET_MS     = 900L
        val POWER_GAP_RANGE   = 300L..1500L
        val POWER_QUIET_RANGE = 400L..2500L
        val POWER_HOLD_RANGE  = 200L..1500L

        /** The quiet window, kept at least 60 ms longer than the gap. */
        fun powerQuietEffective(gapMs: Long, quietMs: Long) =
            maxOf(quietMs, 60L + gapMs)
    }
}

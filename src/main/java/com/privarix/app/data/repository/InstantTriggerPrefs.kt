/*
 * Stores the instant-trigger on/off switch, dwell time and cooldown in the private
 * "instant_triggers" SharedPreferences. Both times are clamped to fixed ranges on read and on
 * write. Callers pass a listener to register to react when any of these values is edited.
 */
package com.privarix.app.data.repository

import android.content.Context
import android.content.SharedPreferences

/**
 * 即時觸發手勢設定（SP: instant_triggers）。三個鍵：
 *  - enabled     : 是否啟用即時觸發
 *  - dwell_ms    : 停留多久才觸發（毫秒）
 *  - cooldown_ms : 觸發後再觸發的冷卻（毫秒）
 */
class InstantTriggerPrefs(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("instant_triggers", Context.MODE_PRIVATE)

    /**
     * Defaults to on when the key has never been written.
     */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, true)
        set(v) { prefs.edit().putBoolean(KEY_ENABLED, v).apply() }

    /**
     * Clamping on read as well as write means an out-of-range stored value never escapes; a stored
     * 5000 reads back as 2000, and setting 100 stores 150.
     */
    var dwellMs: Long
        get() = prefs.getLong(KEY_DWELL, DEFAULT_DWELL_MS).coerceIn(DWELL_RANGE)
        set(v) { prefs.edit().putLong(KEY_DWELL, v.coerceIn(DWELL_RANGE)).apply() }

    /**
     * Same clamping as dwellMs, so setting 200 stores 500.
     */
    var cooldownMs: Long
        get() = prefs.getLong(KEY_COOLDOWN, DEFAULT_COOLDOWN_MS).coerceIn(COOLDOWN_RANGE)
        set(v) { prefs.edit().putLong(KEY_COOLDOWN, v.coerceIn(COOLDOWN_RANGE)).apply() }

    /** Back to the default dwell and cooldown times; the on/off switch stays as it is. */
    fun resetToDefaults() { prefs.edit().remove(KEY_DWELL).remove(KEY_COOLDOWN).apply() }

    /**
     * SharedPreferences holds registered listeners only weakly, so the caller must keep its own
     * reference to the listener.
     */
    fun register(l: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.registerOnSharedPreferenceChangeListener(l)

    companion object {
        const val KEY_ENABLED = "enabled"
        private const val KEY_DWELL = "dwell_ms"
        private const val KEY_COOLDOWN = "cooldown_ms"

        const val DEFAULT_DWELL_MS = 400L
        const val DEFAULT_COOLDOWN_MS = 1500L

        val DWELL_RANGE = 150L..2000L
        val COOLDOWN_RANGE = 500L..5000L
    }
}

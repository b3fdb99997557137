package com.privarix.app.data.repository

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists which [KeySourceMode] to prefer for key injection.
 *
 * [fastMode] keeps a memory cache so SharedPreferences is not read on every
 * call; an in-process [SharedPreferences.OnSharedPreferenceChangeListener]
 * invalidates the cache when the mode key changes or the prefs are cleared.
 */
class KeySourcePrefs(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("key_source", Context.MODE_PRIVATE)

    @Volatile
    private var cache: KeySourceMode? = null

    /**
     * Held in a field because SharedPreferences keeps listeners weakly; a null key means the prefs
     * were cleared.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || key == KEY_MODE) cache = null
    }

    init {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    var mode: KeySourceMode
        get() = prefs.getString(KEY_MODE, null)
            ?.let { n -> KeySourceMode.entries.firstOrNull { it.name == n } }
            ?: KeySourceMode.AUTO
        set(v) {
            // Cache is set first so fastMode returns the new value at once; the listener's later
            // reset only forces a reload.
            cache = v
            prefs.edit().putString(KEY_MODE, v.name).apply()
        }

    /** Hot path — falls back to SharedPreferences only on cache miss / after a change. */
    val fastMode: KeySourceMode
        get() = cache ?: mode.also { cache = it }

    companion object { private const val KEY_MODE = "mode" }
}

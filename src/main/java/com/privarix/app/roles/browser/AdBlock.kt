package com.privarix.app.roles.browser

import android.content.Context

/**
 * Ad-blocking switches: on/off for the whole browser and the sites the user allowed. Read from
 * request threads, so the values are kept in memory after [load].
 */
object AdBlock {

    private const val PREFS = "fmd_adblock_sites"

    @Volatile private var on: Boolean? = null
    @Volatile private var allowed: Set<String>? = null

    /** Reads the stored switches once per process. */
    fun load(c: Context) {
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        on = p.getBoolean("enabled", true)
        allowed = p.getStringSet("allowed", emptySet())?.toSet() ?: emptySet()
    }

    fun enabled(c: Context): Boolean = on ?: run { load(c); on!! }

    fun setEnabled(c: Context, value: Boolean) {
        on = value
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", value).apply()
    }

    /** A site is allowed when its host, or a parent domain of it, was allowed. */
    fun isSiteAllowed(c: Context, host: String): Boolean {
        val set = allowed ?: run { load(c); allowed!! }
        var h = host.lowercase().removePrefix("www.")
        while (true) {
            if (h in set) return true
            val d = h.indexOf('.'); if (d < 0) return false
            h = h.substring(d + 1)
        }
    }

    fun allowSite(c: Context, host: String) {
        val set = (allowed ?: run { load(c); allowed!! }) + host.lowercase().removePrefix("www.")
        allowed = set
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet("allowed", set).apply()
    }
}

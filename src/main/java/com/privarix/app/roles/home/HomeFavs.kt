package com.privarix.app.roles.home

import android.content.Context

/**
 * Favorite apps on the Home page, stored as a set of `pkg/cls` keys (or bare `pkg` for legacy entries).
 */
object HomeFavs {
    private const val PREFS_NAME = "fmd_home_favs"

    fun all(c: Context): Set<String> =
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet("favs", emptySet()) ?: emptySet()

    fun toggle(c: Context, pkg: String) {
        val desired = all(c).toMutableSet()
        if (!desired.add(pkg)) desired.remove(pkg)
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putStringSet("favs", desired).apply()
    }

    /** Drops a bare `pkg` entry if present. */
    fun removeLegacy(c: Context, pkg: String) {
        val desired = all(c).toMutableSet()
        if (desired.remove(pkg)) {
            c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putStringSet("favs", desired).apply()
        }
    }

    /** Adds or removes [key]. */
    fun set(c: Context, key: String, on: Boolean) {
        val desired = all(c).toMutableSet()
        if (on) desired.add(key)
        if (!on) desired.remove(key)
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putStringSet("favs", desired).apply()
    }
}

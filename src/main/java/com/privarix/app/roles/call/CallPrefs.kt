/*
 * Keeps call settings in a private SharedPreferences file: two flags that default to off, and a
 * set of blocked numbers. Numbers are normalized before they are stored or looked up, so
 * differently formatted copies of one number match.
 */
package com.privarix.app.roles.call

import android.content.Context

/** Max Call ayarları: anons, SMS okuma ve engel listesi. */
object CallPrefs {
    private const val PREFS_NAME = "fmd_call60"

    fun announceOn(c: Context): Boolean =
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("announce", false)
    fun setAnnounce(c: Context, on: Boolean) =
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("announce", on).apply()

    fun readSmsOn(c: Context): Boolean =
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("readsms", false)
    fun setReadSms(c: Context, on: Boolean) =
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("readsms", on).apply()

    fun blockList(c: Context): Set<String> =
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet("block", emptySet()) ?: emptySet()

    fun addBlock(c: Context, num: String) {
        // The stored set is copied into a new mutable set before editing, because the set returned
        // by getStringSet must not be modified in place.
        val s = blockList(c).toMutableSet(); s.add(norm(num))
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putStringSet("block", s).apply()
    }

    fun isBlocked(c: Context, num: String): Boolean = blockList(c).contains(norm(num))

    /** Kaba tahmin: numaranın tamamı aynı rakamın 7+ tekrarıysa → spam yüksek olasılık. */
    fun spamLikely(num: String): Boolean {
        val n = norm(num).removePrefix("+")
        if (n.length < 7) return false
        // matches() needs the whole string to be one digit repeated, so "0000000" counts but
        // "10000000" does not.
        return Regex("(\\d)\\1{6,}").matches(n)
    }

    fun removeBlock(c: Context, num: String) {
        val s = blockList(c).toMutableSet(); s.remove(norm(num))
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putStringSet("block", s).apply()
    }

    /**
     * Keeps only digits and '+', so "+90 (555) 12" becomes "+9055512".
     */
    private fun norm(n: String) = n.filter { it.isDigit() || it == '+' }
}

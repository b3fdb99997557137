/*
 * Keeps the browser's bookmarks, history and search-engine prefix in one private SharedPreferences
 * file, storing each list as a JSON array of objects keyed t, u and a. Both add methods read the
 * stored list, drop any entry with the same URL, put the new entry first and write back a capped
 * list. The list therefore stays newest-first with each URL appearing once. A list that fails to
 * parse reads as empty, so the next add replaces it with just the new entry.
 */
package com.privarix.app.roles.browser

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bookmarks, history, search-engine preference — one small prefs store for
 * the browser role. Reads fall back to an empty list when the stored data
 * cannot be parsed.
 * Everything is local; nothing leaves the device.
 */
object BrowserStore {
    private const val PREFS = "fmd_browser60"

    /**
     * The default timestamp applies only to new entries; read() passes the stored "a" value
     * instead.
     */
    data class Entry(val title: String, val url: String, val at: Long = System.currentTimeMillis())

    fun searchEngine(c: Context): String =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("engine", "https://duckduckgo.com/?q=") ?: "https://duckduckgo.com/?q="

    fun setSearchEngine(c: Context, u: String) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("engine", u).apply()
    }

    fun bookmarks(c: Context): List<Entry> = read(c, "bm")
    fun history(c: Context): List<Entry> = read(c, "hist")

    fun addBookmark(c: Context, title: String, url: String) {
        val list = bookmarks(c).toMutableList()
        // Re-adding a saved URL moves it to the front under the new title rather than duplicating
        // it; take(200) then drops the oldest entries beyond 200.
        list.removeAll { it.url == url }
        list.add(0, Entry(title.ifBlank { url }, url))
        write(c, "bm", list.take(200))
    }

    fun addHistory(c: Context, title: String, url: String) {
        // Blank URLs and about: pages are never recorded.
        if (url.isBlank() || url.startsWith("about:")) return
        val list = history(c).toMutableList()
        list.removeAll { it.url == url }
        list.add(0, Entry(title.ifBlank { url }, url))
        write(c, "hist", list.take(300))
    }

    /**
     * A single malformed element discards the whole list; missing fields read as "" and 0.
     */
    private fun read(c: Context, key: String): List<Entry> = try {
        val arr = JSONArray(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "[]") ?: "[]")
        (0 until arr.length()).map { val o = arr.getJSONObject(it); Entry(o.optString("t"), o.optString("u"), o.optLong("a")) }
    } catch (_: Exception) { emptyList() }

    private fun write(c: Context, key: String, list: List<Entry>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("t", it.title).put("u", it.url).put("a", it.at)) }
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, arr.toString()).apply()
    }
}

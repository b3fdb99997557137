/*
 * Keeps notes as one JSON array string in private shared preferences. Every operation reads the
 * whole array through all(), and add and delete rewrite it whole through write(), so the field
 * keys used in both places must stay in step.
 */
package com.privarix.app.roles.notes

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * Local notes store, kept as a JSON array in shared preferences.
 */
object NotesStore {
    private const val PREFS_NAME = "fmd_notes60"

    data class Note(val id: String, val title: String, val body: String, val at: Long)

    fun all(c: Context): List<Note> = try {
        val arr = JSONArray(c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString("notes", "[]") ?: "[]")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A missing title, body or time reads as empty text or zero rather than failing, but a
            // missing id throws, and all() then returns an empty list.
            Note(o.getString("id"), o.optString("t"), o.optString("b"), o.optLong("a"))
        }.sortedByDescending { it.at }
    } catch (_: Exception) { emptyList() }

    fun add(c: Context, title: String, body: String): Note {
        // A blank title falls back to the first 40 characters of the body. The new note goes
        // first, followed by at most 500 older ones, so the stored list can hold up to 501 notes.
        val n = Note(UUID.randomUUID().toString(), title.ifBlank { body.take(40) }, body, System.currentTimeMillis())
        write(c, listOf(n) + all(c).take(500)); return n
    }

    fun delete(c: Context, id: String) { write(c, all(c).filter { it.id != id }) }

    fun search(c: Context, q: String): List<Note> {
        val needle = q.lowercase(Locale.ROOT)
        return all(c).filter { it.title.lowercase(Locale.ROOT).contains(needle) || it.body.lowercase(Locale.ROOT).contains(needle) }
    }

    /** Title followed by the first five non-blank lines of the body, capped at 500 characters. */
    fun summarize(c: Context, id: String): String {
        val n = all(c).firstOrNull { it.id == id } ?: return ""
        val lines = n.body.lines().filter { it.isNotBlank() }
        return (listOf(n.title) + lines.take(5)).joinToString(". ").take(500)
    }

    private fun write(c: Context, list: List<Note>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("id", it.id).put("t", it.title).put("b", it.body).put("a", it.at)) }
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("notes", arr.toString()).apply()
    }
}

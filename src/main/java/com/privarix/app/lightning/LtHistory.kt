package com.privarix.app.lightning

import android.content.Context
import com.google.gson.Gson
import java.io.File

/**
 * Conversation store. Each session is one JSON file in
 * filesDir/conversations; sessions without messages are never saved.
 */
object LtHistory {
    data class Msg(val you: Boolean, val text: String, val at: Long)
    data class Conv(
        val id: String,
        val source: String,
        val created: Long,
        var updated: Long,
        val msgs: MutableList<Msg> = mutableListOf()
    ) {
        /**
         * A getter with no backing field, so Gson never writes the title into the JSON and it is
         * rebuilt from the messages on each read.
         */
        val title: String get() = titleOf(msgs)
    }

    private val gson = Gson()
    const val DIR = "conversations"

    /**
     * Short human title from the first user message.
     * Collapse whitespace, cap at 60 chars with an ellipsis.
     */
    fun titleOf(msgs: List<Msg>): String {
        // Uses the first user message, else the first message of any sender; with no messages the
        // title is empty.
        val src = msgs.firstOrNull { it.you }?.text ?: msgs.firstOrNull()?.text ?: ""
        val clean = src.replace(Regex("\\s+"), " ").trim()
        // Over 60 chars keeps the first 57, drops trailing spaces, and appends "…", so a 75-char
        // message gives a title of at most 58 chars.
        return if (clean.length <= 60) clean else clean.take(57).trimEnd() + "…"
    }

    /** Newest-first listing order. */
    fun sorted(all: List<Conv>): List<Conv> = all.sortedByDescending { it.updated }

    /** The last messages of a conversation, formatted as context text. */
    const val CONTEXT_MSGS = 30
    /**
     * At most the last 30 messages, each cut to 800 chars.
     */
    fun context(c: Conv, you: String = "User", ai: String = "Assistant"): String =
        c.msgs.takeLast(CONTEXT_MSGS).joinToString("\n") {
            (if (it.you) you else ai) + ": " + it.text.take(800)
        }

    // ---- serialisation ----
    fun toJson(c: Conv): String = gson.toJson(c)
    fun fromJson(t: String): Conv? = try {
        // Gson may leave required fields null; blank ids are rejected and
        // a missing message list becomes empty.
        gson.fromJson(t, Conv::class.java)?.takeIf { it.id.isNotBlank() }
            ?.let { it.copy(msgs = it.msgs.orEmpty().toMutableList()) }
    } catch (_: Exception) { null }

    /**
     * Millisecond time plus a random four-digit suffix, so sessions started in the same
     * millisecond usually get different ids.
     */
    fun newId(now: Long = System.currentTimeMillis()): String = now.toString() + "-" + (1000..9999).random()

    fun dir(c: Context): File =
        File(c.applicationContext.filesDir, DIR).apply { mkdirs() }

    /**
     * These methods lock the one LtHistory object, so file access from several threads runs one at
     * a time.
     */
    @Synchronized
    fun save(c: Context, conv: Conv) {
        if (conv.msgs.isEmpty()) return                 // never persist an empty session
        val f = File(dir(c), conv.id + ".json")
        val tmp = File(f.path + ".tmp")
        tmp.writeText(toJson(conv))
        tmp.renameTo(f)                                 // write to a temp file, then replace
    }

    @Synchronized
    fun load(c: Context, id: String): Conv? = File(dir(c), "$id.json").let { if (it.exists()) fromJson(it.readText()) else null }

    @Synchronized
    fun list(c: Context): List<Conv> =
        sorted((dir(c).listFiles { f -> f.name.endsWith(".json") }
            ?.mapNotNull { fromJson(it.readText()) } ?: emptyList()))

    @Synchronized
    fun delete(c: Context, id: String) = File(dir(c), "$id.json").delete()

    /** Append one turn and persist. Blank text is ignored. */
    fun add(c: Context, conv: Conv, you: Boolean, text: String) {
        if (text.isBlank()) return
        conv.msgs.add(Msg(you, text.trim(), System.currentTimeMillis()))
        conv.updated = System.currentTimeMillis()
        // The new message stays in memory even if writing it fails.
        try { save(c, conv) } catch (_: Exception) { /* save failures are ignored */ }
    }

    fun start(source: String): Conv {
        val now = System.currentTimeMillis()
        return Conv(newId(now), source, now, now)
    }
}

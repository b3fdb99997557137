package com.privarix.app.roles.assist

import android.content.Context

/**
 * The trail of the latest assistant turn: AssistEntryActivity starts it ([reset]), the steps after
 * it add lines ([mark], [fail]), and AssistLastLogActivity shows it ([load]).
 */
object AssistLog {
    private val lines = ArrayList<String>()
    @Volatile private var t0 = System.currentTimeMillis()

    /** Negative start time until the first reply piece turns it into the LLM's latency in ms. */
    @Volatile var llmMs: Long = 0L
    @Volatile var llmOk: Boolean = false
    /** The speech recognizer the turn used. */
    @Volatile var recognizerPkg: String = ""

    fun reset() {
        synchronized(lines) { lines.clear() }
        t0 = System.currentTimeMillis()
        llmMs = -t0; llmOk = false; recognizerPkg = ""
    }

    fun mark(step: String) {
        synchronized(lines) { if (lines.size < 500) lines += "+${System.currentTimeMillis() - t0} ms $step" }
    }

    fun fail(step: String) = mark("FAIL $step")

    /** The log as text, with the recognizer and the LLM outcome; empty when nothing was logged. */
    fun load(c: Context): String {
        val body = synchronized(lines) { lines.joinToString("\n") }
        if (body.isEmpty()) return ""
        val llm = if (llmMs >= 0) "$llmMs ms" else "-"
        return "$body\nrecognizer=${recognizerPkg.ifEmpty { "-" }} llm=$llm ok=$llmOk"
    }
}

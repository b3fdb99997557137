package com.privarix.app.lightning

/**
 * One assistant answer: its [text], the [sources] it cites, the [model] that
 * produced it, whether a search ran ([searched]) and a note about that search.
 */
data class LtAnswer(
    val text: String,
    val sources: List<LtSource> = emptyList(),
    val model: String = "",
    val searched: Boolean = false,
    val searchNote: String = "",
)

package com.privarix.app.lightning

import com.google.gson.JsonObject

/** One turn's parsed result. */
data class LtReply(
    val content: JsonObject,
    val text: String,
    val calls: List<LtCall>,
    val model: String,
    /** Grounding sources of this turn; empty by default. */
    val sources: List<LtSource> = emptyList(),
)

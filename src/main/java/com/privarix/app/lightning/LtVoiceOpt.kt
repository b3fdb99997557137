package com.privarix.app.lightning

/** LocalTalk — one selectable voice: an [engine] id with an optional [voiceId],
 *  its display [name], its [lang] tag and the [aliases] it can be asked for by. */
data class LtVoiceOpt(
    val engine: String,
    val voiceId: String?,
    val name: String,
    val lang: String,
    val aliases: List<String>,
)

package com.privarix.app.lightning

/** Strukturált szándék. */
data class LtIntent(
    val act: String,
    val state: String,
    val value: Int,
    val rel: Int,
    val stream: String,
    val slot: String,
    val extra: String,
    val conf: Int
)

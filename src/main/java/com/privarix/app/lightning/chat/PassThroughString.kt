package com.privarix.app.lightning.chat

// Identity mapping for text results: hands the received string back unchanged.
private fun passThroughString(it: String): String = it

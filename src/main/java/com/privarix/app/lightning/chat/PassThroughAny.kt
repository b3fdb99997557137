package com.privarix.app.lightning.chat

// Identity mapping: hands the received value back unchanged.
private fun passThroughAny(it: Any?): Any? = it

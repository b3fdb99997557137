package com.privarix.app.lightning.chat

// Sink that appends every received chunk to the captured builder.
private class KickSpecSink(private val captured: StringBuilder) : (String) -> Unit {
    /**
     * Chunks are joined in arrival order with no separator added.
     */
    override fun invoke(d: String) {
        captured.append(d)
    }
}

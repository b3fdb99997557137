package com.privarix.app.lightning

/** Converts each synthesized float chunk to 16-bit PCM and passes it on; the result says whether to continue. */
private class PcmForwarder(private val onPcm: (ByteArray) -> Boolean) : Function1<FloatArray, Boolean> {
    /**
     * Returns onPcm's answer unchanged, so the PCM consumer alone decides whether synthesis
     * continues.
     */
    override operator fun invoke(samples: FloatArray): Boolean = onPcm(LtTts.pcm16(samples))
}

package com.privarix.app.lightning

// Captures nothing, so one shared instance serves every use.
internal object TestCloudEmptyA : (() -> String) {
    /**
     * Reads no state; every call gives back the same empty string.
     */
    override fun invoke(): String = ""
}

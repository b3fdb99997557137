package com.privarix.app.lightning

// Captures nothing, so one shared instance serves every use.
internal object TestCloudEmptyB : (() -> String) {
    /**
     * Holds no fields, so every call returns an identical result.
     */
    override fun invoke(): String = ""
}

package com.privarix.app.lightning

// Captures the value of one outer-scope variable, as Kotlin's lambdas do.
internal class TestCloudKeyA(private val k: String) : (() -> String) {
    /**
     * Every call returns the same key; later changes never reach it.
     */
    override fun invoke(): String = k
}

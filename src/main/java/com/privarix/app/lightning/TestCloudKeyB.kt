package com.privarix.app.lightning

// Captures the value of one outer-scope variable, as Kotlin's lambdas do.
internal class TestCloudKeyB(private val k: String) : (() -> String) {
    /**
     * Returns the key fixed when built, however often it's invoked.
     */
    override fun invoke(): String = k
}

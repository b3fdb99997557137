package com.privarix.app.lightning

// Captures the controller and the provider.
internal class TestCloudBaseUrlB(
    private val controller: LightningController,
    private val p: LtProviders.P
) : (() -> String) {
    /**
     * Looks up the base on every call, not once when built.
     */
    override fun invoke(): String = controller.s.base(p)
}

package com.privarix.app.lightning

// Captures the controller and the provider.
internal class TestCloudBaseUrlA(
    private val controller: LightningController,
    private val p: LtProviders.P
) : (() -> String) {
    /**
     * Reads controller.s on each call, so later setting changes apply.
     */
    override fun invoke(): String = controller.s.base(p)
}

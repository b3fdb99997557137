package com.privarix.app.lightning

// Captures the controller and the provider.
internal class TestCloudChainB(
    private val controller: LightningController,
    private val p: LtProviders.P
) : (() -> List<String>) {
    /**
     * Asks the controller for a new chain on every invocation.
     */
    override fun invoke(): List<String> = controller.chain(p)
}

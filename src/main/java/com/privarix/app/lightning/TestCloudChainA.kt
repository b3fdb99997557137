package com.privarix.app.lightning

// Captures the controller and the provider.
internal class TestCloudChainA(
    private val controller: LightningController,
    private val p: LtProviders.P
) : (() -> List<String>) {
    /**
     * Builds the chain afresh each call, so settings changes show.
     */
    override fun invoke(): List<String> = controller.chain(p)
}

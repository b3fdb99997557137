package com.privarix.app.lightning

/** Default completion callback that does nothing. */
internal object StartNoOp1 : () -> Unit {
    /**
     * Ignores every call; stateless, so one instance serves all callers.
     */
    override fun invoke() = Unit
}

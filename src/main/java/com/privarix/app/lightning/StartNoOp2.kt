package com.privarix.app.lightning

/** Default completion callback that does nothing. */
internal object StartNoOp2 : () -> Unit {
    /**
     * Does nothing and keeps no state; safe to share between calls.
     */
    override fun invoke() = Unit
}

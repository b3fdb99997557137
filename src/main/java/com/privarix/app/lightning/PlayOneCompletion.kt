package com.privarix.app.lightning

import kotlinx.coroutines.CompletableDeferred

/** Completes [d] when a play-one sound finishes. */
internal class PlayOneCompletion(private val d: CompletableDeferred<Unit>) : () -> Unit {
    /**
     * Repeat calls are harmless: complete does nothing once d is done.
     */
    override operator fun invoke() {
        d.complete(Unit)
    }
}

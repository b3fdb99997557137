package com.privarix.app.lightning

import kotlinx.coroutines.CompletableDeferred

/** Completes [d] when a play-all sound finishes. */
internal class PlayAllCompletion(private val d: CompletableDeferred<Unit>) : () -> Unit {
    /**
     * Only the first finish completes d; later calls have no effect.
     */
    override operator fun invoke() {
        d.complete(Unit)
    }
}

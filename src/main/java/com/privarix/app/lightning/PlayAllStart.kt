package com.privarix.app.lightning

import kotlinx.coroutines.CompletableDeferred

/** Starts [id] on this player and completes [d] once it has finished. */
internal fun LtSfx.Player.playAllStart(id: String, d: CompletableDeferred<Unit>) {
    // d completes only when start invokes this callback, if ever.
    start(id, false, PlayAllCompletion(d))
}

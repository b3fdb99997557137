/*
 * Suspends until the deferred completes, rethrowing its exception if it completes exceptionally.
 */
package com.privarix.app.lightning

import kotlinx.coroutines.CompletableDeferred

internal suspend fun playAllAwait(d: CompletableDeferred<Unit>) {
    d.await()
}

/*
 * Suspends the caller until d completes; cancelling the caller ends the wait.
 */
package com.privarix.app.lightning

import kotlinx.coroutines.CompletableDeferred

internal suspend fun playOneAwait(d: CompletableDeferred<Unit>) {
    d.await()
}

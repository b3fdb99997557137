/*
 * Suspends until the deferred job finishes, then returns its result.
 */
package com.privarix.app.lightning

import kotlinx.coroutines.Deferred

internal suspend fun <T> awaitPair(job: Deferred<T>): T {
    return job.await()
}

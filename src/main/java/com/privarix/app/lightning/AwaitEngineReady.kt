package com.privarix.app.lightning

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the deferred completes and returns its Boolean unchanged.
 */
suspend fun awaitEngineReady(ready: CompletableDeferred<Boolean>): Boolean = ready.await()

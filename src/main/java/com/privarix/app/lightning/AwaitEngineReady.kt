package com.privarix.app.lightning

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the deferred completes and returns its Boolean unchanged.
 */
/** Suspends until the engine-ready flag is completed and returns its value. */
suspend fun awaitEngineReady(ready: CompletableDeferred<Boolean>): Boolean = ready.await()

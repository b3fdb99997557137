package com.privarix.app.lightning

import kotlinx.coroutines.CompletableDeferred

/** Suspends until the warm phone engine's ready flag is completed — see [awaitEngineReady]. */
suspend fun awaitWarmPhoneReady(ready: CompletableDeferred<Boolean>): Boolean = ready.await()

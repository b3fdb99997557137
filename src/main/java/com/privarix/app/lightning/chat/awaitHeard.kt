/*
 * Awaits a pending hearing result and returns null instead of passing on any failure.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LightningEars
import kotlinx.coroutines.Deferred

suspend fun awaitHeard(heardJob: Deferred<LightningEars.Heard?>): LightningEars.Heard? = try {
    heardJob.await()
} catch (_: Exception) {
    // Cancellation also ends up here as null, since it extends Exception.
    null
}

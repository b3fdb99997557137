/*
 * After `at` milliseconds, switches the shared ambience to soundCue on the main dispatcher, but
 * only if the live service is still running and its sfx setting is on.
 */
package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtSfx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FireCueNow(
    private val at: Long,
    private val service: LiveService,
    private val soundCue: String,
) {
    suspend fun run(scope: CoroutineScope) {
        delay(at)
        if (service.running.get()) {
            if (service.s.sfx) {
                scope.launch(Dispatchers.Main) {
                    LtSfx.ambience?.set(soundCue)
                }
            }
        }
    }
}

/*
 * Waits `at` milliseconds, then calls LtRealSounds.startPending without checking whether the
 * service is running.
 */
package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtRealSounds
import kotlinx.coroutines.delay

class ExecStartPending(
    private val at: Long,
) {
    suspend fun run() {
        delay(at)
        LtRealSounds.startPending()
    }
}

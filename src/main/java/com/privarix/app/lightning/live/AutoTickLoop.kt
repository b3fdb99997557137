/*
 * Waits `at` milliseconds, then starts the timer player's tick sound for `sec` on the main
 * dispatcher.
 */
package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtGames
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AutoTickLoop(
    private val at: Long,
    private val service: LiveService,
    private val sec: Int,
) {
    suspend fun run(scope: CoroutineScope) {
        delay(at)
        // Checked after the delay, so stopping the service or starting a game during the wait
        // skips the tick.
        if (service.running.get() &&
            !LtGames.running
        ) {
            scope.launch(Dispatchers.Main) {
                service.timerPlayer?.start(
                    "tick:${sec}",
                    0.6f,
                    true,
                )
            }
        }
    }
}

/*
 * Plays a timed list of effect ids in one coroutine, each at its offset.
 */
package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtSfx
import kotlinx.coroutines.delay

class FireQueuedFx(
    private val due: List<Pair<Long, String>>,
    private val service: LiveService,
) {
    suspend fun run() {
        var last = 0L
        for ((at, id) in due) {
            // Entries in `due` hold absolute offsets, so each wait is the gap from the previous
            // one; for example, 200 then 500 waits 200 ms, then 300 ms.
            delay(at - last)
            last = at
            if (service.running.get()) {
                if (service.s.sfx) {
                    LtSfx.playLiveNow(id)
                }
            }
        }
    }
}

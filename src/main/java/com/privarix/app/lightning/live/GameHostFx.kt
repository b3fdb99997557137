/*
 * Plays the effect id at once when sfx is enabled, without checking whether the service is
 * running.
 */
package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtSfx

class GameHostFx(
    private val service: LiveService,
    private val id: String,
) {
    fun run() {
        if (service.s.sfx) {
            LtSfx.playLiveNow(id)
        }
    }
}

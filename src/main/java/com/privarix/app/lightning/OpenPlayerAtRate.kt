/*
 * Callback that opens the given player at the rate it receives, always passing 1f.
 */
package com.privarix.app.lightning

internal class OpenPlayerAtRate(private val player: LightningVoice.PcmPlayer) : (Int) -> Unit {
    override fun invoke(rate: Int) {
        player.open(rate, 1f)
    }
}

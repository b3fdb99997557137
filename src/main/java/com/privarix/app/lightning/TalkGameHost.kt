package com.privarix.app.lightning

import android.os.Handler
import android.os.Looper

/**
 * The Talk tab hosts the game timer: the clock starts ticking once the reply has been spoken (say
 * calls [LtGames.startPending]), game sounds play through the controller's effect player, and the
 * time-up event goes to the model as a turn the user sees no line of.
 */
internal class TalkGameHost(private val ctl: LightningController) : LtGames.Host {
    private val clock = LtSfx.Player(ctl.act, false)
    private val main = Handler(Looper.getMainLooper())

    override val deferred get() = true
    override fun tick(sec: Int) { main.post { clock.start("tick:$sec", 0.6f, true) } }
    override fun stopTick() { main.post { clock.stop() } }
    override fun fx(id: String) { main.post { ctl.sfx.start(id, false) } }
    override fun timeout(event: String) { main.post { ctl.appEvent(event) } }
}

package com.privarix.app.lightning.chat

import com.privarix.app.roles.assist.AssistLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Start-up watchdog for loop generation [gen]: 800 ms after a (re)start, if that generation is
 * still current and running but neither its hear-once stamp nor an open microphone shows it
 * alive, the stuck loop is torn down and relaunched under a fresh generation.
 */
internal suspend fun VoiceChatService.startWatchdog(gen: Int) {
    try {
        delay(800)
        // A newer generation, a stop or a user abort means this watchdog no longer owns the loop.
        if (gen != VoiceChatService.loopGen || !VoiceChatService.running || VoiceChatService.userAbort) {
            return
        }
        // The hear-once stamp for this generation or an open microphone means the turn is alive.
        if (hearOnceGen == gen || VoiceChatService.listening) {
            return
        }
        AssistLog.mark("start_watchdog gen=$gen")
        cuedThisTurn = false
        saidNoHear = false
        VoiceChatService.userAbort = false
        // Audio is stopped before the old loop is cancelled.
        try { ears.cancel(); voice.stop() } catch (_: Exception) { }
        try { loop?.cancel() } catch (_: Exception) { }
        // Relaunch the loop under a fresh generation.
        VoiceChatService.loopGen += 1
        val g = VoiceChatService.loopGen
        // The state is reset and turnEndLock waiters are woken under the lock, so anyone blocked
        // on turn end sees the reset state.
        synchronized(VoiceChatService.turnEndLock) {
            VoiceChatService.running = true
            VoiceChatService.pending = false
            VoiceChatService.listening = false
            (VoiceChatService.turnEndLock as java.lang.Object).notifyAll()
        }
        // The old loop's generation no longer matches loopGen, so checks against it fail.
        loop = scope.launch { converseSafe(g) }
    } catch (_: Exception) { }
}

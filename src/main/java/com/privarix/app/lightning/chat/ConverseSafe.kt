package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtUsage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** Lets the speech of an older turn end, then runs the conversation loop of [gen]; a failure
 *  ends the voice chat instead of leaving it deaf. */
internal suspend fun VoiceChatService.converseSafe(gen: Int) {
    var spins = 0 // CAP: max 200 iterations, ≤10 s
    // Stops early on user abort, or once loopGen no longer equals gen.
    while (VoiceChatService.speaking && !VoiceChatService.userAbort && gen == VoiceChatService.loopGen) {
        if (spins++ >= 200) break
        delay(50)
    }
    try {
        converse(gen)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LtUsage.error("voice chat loop", e)
        if (gen == VoiceChatService.loopGen) stopSelf()
    }
}

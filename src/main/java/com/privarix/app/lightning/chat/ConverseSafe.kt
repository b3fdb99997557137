package com.privarix.app.lightning.chat

import kotlinx.coroutines.delay

internal suspend fun converseSafe(gen: Int) {
    var spins = 0 // CAP: max 200 iterations, ≤10 s
    // Stops early on user abort, or once loopGen no longer equals gen.
    while (VoiceChatService.speaking && !VoiceChatService.userAbort && gen == VoiceChatService.loopGen) {
        if (spins++ >= 200) break
        delay(50)
    }
}

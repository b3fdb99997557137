package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtSfx

import kotlinx.coroutines.delay

// Unduck after the delay, unless the model or an external source is speaking by then.
internal suspend fun LiveService.duckAfterDelay(left: Long) {
        delay(left)
        // Checked after the wait, so speech that began meanwhile keeps the ambience ducked.
        if (LiveService.status.value.phase != LiveService.Phase.SPEAKING && !extSpeaking)
            LtSfx.ambience?.duck(false)
    }

package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtProviders

/**
 * A missing key reads as blank, which the brain reports as NO_KEY.
 */
internal class GroqKey(private val service: VoiceChatService, private val p: LtProviders.P) : () -> String {
        override fun invoke(): String = service.s.key(p) ?: ""
    }

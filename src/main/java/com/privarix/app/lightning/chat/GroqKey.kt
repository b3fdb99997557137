package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtProviders

/**
 * May return null; nothing here checks it, so callers must.
 */
private class GroqKey(private val service: VoiceChatService, private val p: LtProviders.P) : () -> String? {
        override fun invoke(): String? = service.s.key(p)
    }

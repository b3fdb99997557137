/*
 * Wraps service.chain for a fixed provider p, fetching the list anew on each call.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtProviders

internal class GroqChain(private val service: VoiceChatService, private val p: LtProviders.P) : () -> List<String> {
        override fun invoke(): List<String> = service.chain(p)
    }

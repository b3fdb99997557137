/*
 * Supplies the service's system text as a no-argument function, re-read each call.
 */
package com.privarix.app.lightning.chat

internal class GeminiBrainSystem(private val service: VoiceChatService) : () -> String {
        override fun invoke(): String = service.system()
    }

/*
 * Exposes the service's system text as a function, re-read on every call.
 */
package com.privarix.app.lightning.chat

internal class GroqSystem(private val service: VoiceChatService) : () -> String {
        override fun invoke(): String = service.system()
    }

package com.privarix.app.lightning.chat

// Acquires the media hold; any failure counts as not acquired.
internal class ConverseHoldAcquire(private val service: VoiceChatService) {
    /**
     * runCatching also catches Errors, so those also yield false.
     */
    operator fun invoke(): Boolean = runCatching { service.mediaHold.acquire() }.getOrDefault(false)
}

package com.privarix.app.lightning.chat

/** Starts playback of sound [id]; failures are ignored so they cannot break voice chat. */
internal class ConverseSpeakLambda(private val service: VoiceChatService, private val id: String) {
    suspend operator fun invoke() {
        // Only Exception is caught, so Errors still propagate to the caller.
        try { service.sfx.start(id, false) } catch (e: Exception) {}
    }
}

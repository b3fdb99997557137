/*
 * Reads the screen text, giving an empty string when the read throws.
 */
package com.privarix.app.lightning.chat

internal class ConverseScreenJob {
    suspend operator fun invoke(): String =
        try { VoiceChatService.screenText() } catch (e: Exception) { "" }
}

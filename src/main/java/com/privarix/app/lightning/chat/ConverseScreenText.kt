/*
 * Reads the screen text with no handling, so any exception reaches the caller.
 */
package com.privarix.app.lightning.chat

internal class ConverseScreenText {
    suspend operator fun invoke(): String = VoiceChatService.screenText()
}

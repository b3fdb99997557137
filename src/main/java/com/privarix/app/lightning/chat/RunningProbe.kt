/*
 * Wraps VoiceChatService.running as a no-argument Boolean function that re-reads the flag on every
 * call.
 */
package com.privarix.app.lightning.chat

private object RunningProbe : () -> Boolean { override fun invoke() = VoiceChatService.running }

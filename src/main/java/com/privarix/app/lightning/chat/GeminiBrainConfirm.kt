/*
 * Delegates a tool call's confirmation to the service's confirm, unchanged.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtCall

internal suspend fun (VoiceChatService).geminiConfirm(call: LtCall): Boolean = confirm(call)

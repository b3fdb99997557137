/*
 * Delegates confirmation of a tool call to the service's confirm, unchanged.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtCall

internal suspend fun (VoiceChatService).groqConfirm(call: LtCall): Boolean = confirm(call)

/*
 * Runs a tool call through the service's gatedExec, returning its JSON result.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtCall
import com.google.gson.JsonObject

internal suspend fun VoiceChatService.groqGatedExec(call: LtCall): JsonObject =
    gatedExec(call)

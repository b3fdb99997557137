package com.privarix.app.lightning

import com.google.gson.JsonObject

/** A tool invocation: takes the call and returns its JSON result. */
internal typealias ToolCall = suspend (LtCall) -> JsonObject

/** Hands every tool call to the executor of [self]. */
internal fun toolCall(self: LtSelf): ToolCall = { self.exec(it) ?: Lt.fail("unknown tool") }

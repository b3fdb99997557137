/*
 * Adapts the service into a search function that calls gemini.search with the Gemini key and
 * chain, both read on every invocation.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtProviders
import com.privarix.app.lightning.LtReply
import com.google.gson.JsonArray

internal class GeminiSearch(private val service: VoiceChatService) : (String, JsonArray) -> LtReply {
        override fun invoke(sys: String, contents: JsonArray): LtReply =
            service.gemini.search(service.s.key(LtProviders.P.GEMINI), sys, contents, service.chain(LtProviders.P.GEMINI))
    }

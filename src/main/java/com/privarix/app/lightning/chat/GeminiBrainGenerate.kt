/*
 * Adapts the service into a generate function: it reads the Gemini key and chain on each call,
 * then hands them with the system text, contents and tools to gemini.generate.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtLat
import com.privarix.app.lightning.LtProviders
import com.privarix.app.lightning.LtReply
import com.google.gson.JsonArray

internal class GeminiBrainGenerate(private val service: VoiceChatService) : (String, JsonArray, JsonArray?) -> LtReply {
        override fun invoke(sys: String, contents: JsonArray, t: JsonArray?): LtReply {
            // The LtLat marks fall between the key and chain reads.
            LtLat.mark("tools_built"); val k = service.s.key(LtProviders.P.GEMINI); LtLat.mark("key_read")
            val c = service.chain(LtProviders.P.GEMINI); LtLat.mark("chain")
        return service.gemini.generate(k, sys, contents, t, c)
        }
    }

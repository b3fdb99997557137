/*
 * Receives streamed reply fragments. It logs first-token latency once, then passes the fragments
 * to the sentence splitter until the splitter is capped, and at that point aborts the stream
 * connection.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtLat
import com.privarix.app.lightning.LtStream
import com.privarix.app.roles.assist.AssistLog
import kotlin.jvm.internal.Ref

internal class ConverseTokenCallback(
    private val gotToken: Ref.BooleanRef,
    private val llmT0: Long,
    private val replyGen: Int,
    private val splitter: LtStream.Sentences,
) : (String) -> Unit {
    override fun invoke(d: String) {
        // gotToken comes from outside, so the latency is marked only on the first fragment of a
        // reply.
        if (!gotToken.element) {
            gotToken.element = true
            val fromLlm = System.currentTimeMillis() - llmT0
            LtLat.mark("first_token")
            AssistLog.mark("first_token llm=${fromLlm}ms")
        }
        // Latency is logged before this check, so a superseded or aborted reply still records its
        // first token while its text is dropped.
        if (replyGen != VoiceChatService.loopGen || VoiceChatService.userAbort) return
        if (splitter.capped) return
        splitter.feed(d)
        // Checked again after feed because this fragment may be the one that reaches the cap; a
        // failed abort is ignored.
        if (splitter.capped) {
            AssistLog.mark("reply_cap_stream words=${splitter.wordCount}")
            try { LtStream.abortConnOnly() } catch (e: Exception) {}
        }
    }
}

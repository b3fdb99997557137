/*
 * Asks one provider to answer the text with voice context and a game note added. Success or
 * failure is reported to LtNeg, and the shared used reference records which provider and model
 * served the turn.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.R
import com.privarix.app.lightning.LtAnswer
import com.privarix.app.lightning.LtError
import com.privarix.app.lightning.LtGameFlow
import com.privarix.app.lightning.LtLat
import com.privarix.app.lightning.LtNeg
import com.privarix.app.lightning.LtProviders
import com.privarix.app.lightning.LtUsage
import com.privarix.app.roles.assist.AssistLog
import kotlin.jvm.internal.Ref

internal class ConverseProviderAttempt(
    private val used: Ref.ObjectRef<String?>,
    private val service: VoiceChatService,
    private val text: String,
    private val search: Boolean,
    private val order: List<LtProviders.P>,
    private val neg: LtNeg,
) {
    /**
     * A key lookup that throws yields null, so reporting to LtNeg never replaces the provider's
     * own result or error.
     */
    private fun keyOf(p: LtProviders.P): String? = try { service.s.key(p) } catch (e: Exception) { null }

    suspend operator fun invoke(p: LtProviders.P): LtAnswer {
        // The bare id is written before the call, so after a failure used still names the provider
        // that was tried.
        used.element = p.id; LtLat.mark("try_${p.id}")
        val r = try {
            service.brainOf(p)
                .answer(LtGameFlow.withNote(service.withVoiceCtx(text)), search,
                    service.getString(R.string.lt_cancelled))
        } catch (e: LtError) {
            // providerFail is only consulted when more than one provider is in order, and the
            // usage note is logged only when it returns true. The error is rethrown in every case.
            if (order.size > 1 && neg.providerFail(p.id, keyOf(p), e))
                LtUsage.add("chat", "cache ${p.id}: ${e.kind} ${e.detail.take(60)} -> tried last for a while")
            throw e
        }
        neg.providerOk(p.id, keyOf(p))
        // On success the id is widened to "id/model", for example "a/m1" for provider a answering
        // with model m1.
        used.element = "${p.id}/${r.model}"
        AssistLog.mark("llm_model=${r.model}")
        return r
    }
}

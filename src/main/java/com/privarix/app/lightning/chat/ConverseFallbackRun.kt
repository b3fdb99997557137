/*
 * Runs one chat turn through LtFallback.run over the given provider order, making a fresh
 * ConverseProviderAttempt for each provider it is handed.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtAnswer
import com.privarix.app.lightning.LtFallback
import com.privarix.app.lightning.LtNeg
import com.privarix.app.lightning.LtProviders
import kotlin.jvm.internal.Ref

internal class ConverseFallbackRun(
    private val order: List<LtProviders.P>,
    private val used: Ref.ObjectRef<String?>,
    private val service: VoiceChatService,
    private val text: String,
    private val search: Boolean,
    private val neg: LtNeg,
) {
    /**
     * Every attempt shares the same used reference, so the caller sees whatever the last attempt
     * wrote.
     */
    suspend operator fun invoke(): LtAnswer =
        LtFallback.run(order) { p -> ConverseProviderAttempt(used, service, text, search, order, neg)(p) }
}

/*
 * Sends cloud-routed text through each keyed provider in fallback order, adding pending context
 * and a game note.
 */
package com.privarix.app.lightning

import com.privarix.app.R

/**
 * Вызвать онлайн-мозг по цепочке с откатом.
 */
internal suspend fun LightningController.handleOnline(text: String, route: LtRoute.Cloud): LtAnswer {
    val order = LtFallback.order(s.provider) { s.hasKey(it) }
    return LtFallback.run(order) { p ->
        val brain = brainOf(p)
        val wire = LtGameFlow.withNote(withPendingContext(text))
        val webOn = route.search && canSearch()
        // Cleared only when answer returns without throwing.
        brain.answer(wire, webOn, str(R.string.lt_cancelled)).also { pendingCtx = null }
    }
}

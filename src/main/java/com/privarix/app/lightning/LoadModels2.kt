/*
 * Fetches the saved provider's model list and pairs it with a status message, returning an empty
 * list with an error message on LtError.
 */
package com.privarix.app.lightning

import com.privarix.app.R
import com.privarix.app.ai.KeyText

/** Список моделей выбранного провайдера. */
internal suspend fun LightningController.doLoadModels(typed: String): Pair<String, List<String>> {
    val p = s.provider
    // The cleaned typed key wins, and a blank one falls back to the saved key.
    val key = KeyText.clean(typed).ifBlank { s.key(p) }
    return try {
        val models = if (p == LtProviders.P.GEMINI) {
            LtProviders.listGemini(key, s.base(p.id, LtTts.GEMINI_BASE))
        } else {
            LtProviders.listOpenAi(s.base(p), key)
        }
        (if (models.isEmpty()) str(R.string.ai2_models_none)
        else str(R.string.ai2_models_loaded, models.size)) to models
    } catch (e: LtError) {
        str(R.string.ai2_models_failed, errText(e)) to emptyList()
    }
}

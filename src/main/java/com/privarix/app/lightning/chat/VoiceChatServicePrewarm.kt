package com.privarix.app.lightning.chat

import android.content.Context
import com.privarix.app.lightning.LightningSettings
import com.privarix.app.lightning.LtMicCue
import com.privarix.app.lightning.LtPrompt
import com.privarix.app.lightning.LtTools
import com.privarix.app.lightning.LtUsage
import com.privarix.app.lightning.LtWarm
import java.util.Locale

/**
 * Returning early anywhere inside the try also skips the latency entry at the end.
 */
private suspend fun prewarm(app: Context, why: String) {
    val t0 = System.currentTimeMillis()
    try {
        val s = LightningSettings(app)
        if (!s.cloudReady()) return
        // A blank language setting falls back to "ar-AE" on an Arabic device locale, otherwise to
        // "en-US".
        val lang = s.lang.ifBlank { if (Locale.getDefault().language == "ar") "ar-AE" else "en-US" }
        // 1) Warm the provider's network route.
        try { LtWarm.net(s.provider) } catch (_: Exception) { }
        // 2) Read the provider key once.
        try { s.key(s.provider) } catch (_: Exception) { }
        // 3) Build the system prompt and tool schema once.
        try {
            LtPrompt.system("", lang, readerOn = false, sfx = s.sfx, style = s.style())
            // The results are discarded; these lines run only for their side effects.
            LtTools.declarationsJson
            LtTools.openAiTools()
        } catch (_: Exception) { }
        // 4) If the mic cue is "word", make sure its clip is ready.
        if (s.micCue == "word") try { LtMicCue.ensure(app, s, lang) } catch (_: Exception) { }
    } catch (_: Throwable) {
        // A failed warm-up is dropped without a latency entry.
        return
    }
    // runCatching keeps a failing usage log from escaping the warm-up.
    runCatching { LtUsage.add("lat", "prewarm($why) ${System.currentTimeMillis() - t0}ms") }
}

package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtMicCue
import com.privarix.app.lightning.LtPrompt
import com.privarix.app.lightning.LtProviders
import com.privarix.app.lightning.LtTools
import com.privarix.app.lightning.LtUsage
import com.privarix.app.lightning.LtWarm
import com.privarix.app.roles.assist.AssistLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each step swallows its own exception, so one failed warm-up never stops the next.
 */
internal suspend fun VoiceChatService.converseWarmup() {
            // Warm Groq's network route first, then up to two more providers from the fast
            // order in the background.
            val t0 = System.currentTimeMillis()
            try { LtWarm.net(LtProviders.P.GROQ) } catch (_: Exception) { }
            // If the fast order can't be computed, only the configured provider is used; Groq is
            // dropped because it was warmed above.
            val order = (try { fastProviderOrder() } catch (_: Exception) { listOf(s.provider) })
                .filter { it != LtProviders.P.GROQ }
            // These warm-ups run concurrently on IO and are not awaited, so the timing below
            // leaves them out.
            order.take(2).forEach { p ->
                scope.launch(Dispatchers.IO) { try { LtWarm.net(p) } catch (_: Exception) { } }
            }
            // Warm the voice engine and the phone path, and read the provider key.
            try { voice.warmUp() } catch (_: Exception) { }
            try { voice.warmPhone() } catch (_: Exception) { }
            try { s.hasKey(s.provider); s.key(s.provider) } catch (_: Exception) { }
            // Build the voice and chat system prompts and the tool schema once.
            try { LtPrompt.systemVoice("", lang()); LtPrompt.system("", lang(), readerOn = false, sfx = s.sfx, style = s.style()); LtTools.declarationsJson; LtTools.openAiTools() } catch (_: Exception) { }
            LtUsage.add(
                "lat",
                "prewarm ${System.currentTimeMillis() - t0}ms"
            )
            AssistLog.mark("prewarm_done ${System.currentTimeMillis() - t0}ms")
            // If the mic cue is "word", let its clip be prepared when idle while the session runs.
            if (s.micCue == "word") LtMicCue.ensureWhenIdle(applicationContext, s, lang()) { VoiceChatService.running }
}

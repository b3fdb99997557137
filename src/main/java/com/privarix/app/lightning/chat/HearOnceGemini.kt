package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtProviders
import com.privarix.app.lightning.LtStt
import com.privarix.app.lightning.LtWhisper

internal class HearOnceGemini(private val service: VoiceChatService) : (ByteArray) -> String? {
        /**
         * Throws NullPointerException if the Gemini key is null; PCM is wrapped as WAV first. Null when
         * Gemini heard nothing.
         */
        override fun invoke(pcm: ByteArray) = LtStt.gemini(
            service.s.key(LtProviders.P.GEMINI)!!, LtWhisper.wav(pcm), LtStt.hints(service))
    }

/*
 * Transcribes one PCM capture with Whisper: it wraps the audio as WAV and sends it with the STT
 * key, a prompt built from the service's hints, and the Groq base.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtProviders
import com.privarix.app.lightning.LtStt
import com.privarix.app.lightning.LtWhisper

private class HearOnceWhisper(private val service: VoiceChatService) : (ByteArray) -> LtWhisper.Result {
        override fun invoke(pcm: ByteArray) = service.hearOnceWhisper(pcm)
    }

internal fun VoiceChatService.hearOnceWhisper(pcm: ByteArray): LtWhisper.Result {
        // Throws NullPointerException when sttKey() returns null.
        val selectedKey = s.sttKey()!!
        return LtWhisper.transcribe(selectedKey, LtWhisper.wav(pcm), null,
            prompt = LtStt.whisperPrompt(LtStt.hints(this)), base = s.base(LtProviders.P.GROQ))
    }

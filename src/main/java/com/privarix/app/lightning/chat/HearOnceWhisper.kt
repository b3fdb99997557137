package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtStt
import com.privarix.app.lightning.LtWhisper

private class HearOnceWhisper(private val service: VoiceChatService) : (ByteArray) -> LtWhisper.Result {
        /**
         * Throws if sttKey() is null; the same hints become the Whisper prompt.
         */
        override fun invoke(pcm: ByteArray) = LtWhisper.transcribe(
            service.s.sttKey()!!, LtWhisper.wav(pcm), null,
            prompt = LtStt.whisperPrompt(LtStt.hints(service)))
    }

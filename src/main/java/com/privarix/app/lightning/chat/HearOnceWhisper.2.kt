package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtStt
import com.privarix.app.lightning.LtWhisper

internal fun VoiceChatService.hearOnceWhisper(pcm: ByteArray): LtWhisper.Result {
        // Throws NullPointerException when sttKey() returns null; callers must ensure a key
        // exists.
        val selectedKey = s.sttKey()!!
        return LtWhisper.transcribe(selectedKey, LtWhisper.wav(pcm), null,
            prompt = LtStt.whisperPrompt(LtStt.hints(this)))
    }

package com.privarix.app.lightning

/** Transcribes the recorded PCM audio with the cloud Whisper service. */
internal suspend fun LightningController.whisperResult(k: String, pcm: ByteArray): LtWhisper.Result =
    LtWhisper.transcribe(k, LtWhisper.wav(pcm), null, prompt = LtStt.whisperPrompt(LtStt.hints(act)),
        base = s.base(LtProviders.P.GROQ))

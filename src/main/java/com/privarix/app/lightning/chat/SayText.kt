package com.privarix.app.lightning.chat

import com.privarix.app.roles.assist.AssistLog

/** TTS kimondas, gen-kapuval: elavult generacio vagy megszakitas eseten kihagyja. */
internal suspend fun VoiceChatService.sayText(gen: Int, text: String) {
    // Skips stale speech: after a user abort or a newer loopGen, this text belongs to an old turn.
    if (VoiceChatService.userAbort || gen != VoiceChatService.loopGen) { AssistLog.mark("tts_skip_stale gen=$gen cur=${VoiceChatService.loopGen}"); return }
    voice.speak(text)
}

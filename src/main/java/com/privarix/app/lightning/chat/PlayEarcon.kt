package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtMicCue
import com.privarix.app.lightning.LtUsage

/** Hang-mikrofonjel a telefonon, PARHUZAMOSAN; hiba eseten a naplo null ertekeket ir. */
internal suspend fun VoiceChatService.playEarcon(cue: LtMicCue, kind: String) {
    // Any exception from play becomes null, so a failed cue never fails the caller; the log then
    // shows null src and clip.
    val played: LtMicCue.Played? = try {
        cue.play(this, kind, lang(), voice, { w -> voice.phoneOnly(w) })
    } catch (e: Exception) {
        null
    }
    LtUsage.add("cue", "kind=$kind src=${played?.src} clip=${played?.clipMs}ms (phone, parallel)")
}

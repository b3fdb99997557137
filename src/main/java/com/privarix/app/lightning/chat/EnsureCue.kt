/*
 * Prepares a mic cue by calling its ensure with the service's application context, s and lang().
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtMicCue

private suspend fun VoiceChatService.ensureCue(cue: LtMicCue) {
    cue.ensure(applicationContext, s, lang())
}

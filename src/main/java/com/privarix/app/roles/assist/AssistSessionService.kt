package com.privarix.app.roles.assist

import android.content.Intent
import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService
import com.privarix.app.lightning.LtLat

/** An assist session hands straight off to [AssistEntryActivity], which opens Lightning. */
class AssistSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession = object : VoiceInteractionSession(this) {
        override fun onShow(args: Bundle?, showFlags: Int) {
            super.onShow(args, showFlags)
            LtLat.start("assist_session")
            try {
                startAssistantActivity(Intent(context, AssistEntryActivity::class.java)
                    .putExtra(AssistEntryActivity.EXTRA_FROM_SESSION, true))
            } catch (t: Throwable) { AssistLog.fail("session: ${t.javaClass.simpleName}") }
            hide()
        }
    }
}

package com.privarix.app.lightning.chat

import kotlinx.coroutines.Job

/** Waits for the speaker job unless the reply was aborted or superseded. */
internal class ConverseJoinSpeaker(private val replyGen: Int, private val speaker: Job) {
    /**
     * Checked once, so an abort during join still waits for the speaker.
     */
    suspend operator fun invoke() { if (!VoiceChatService.userAbort && replyGen == VoiceChatService.loopGen) speaker.join() }
}

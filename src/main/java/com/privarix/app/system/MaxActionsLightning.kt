package com.privarix.app.system

import android.content.Context
import android.content.Intent
import com.privarix.app.lightning.LightningActivity
import com.privarix.app.lightning.chat.VoiceChatService
import com.privarix.app.lightning.live.LiveToggle

/*
 * The Lightning actions of [MaxActions.runAction], run on the main thread: each gives
 * (ok, message to speak), with an empty message when there is nothing to say.
 */

/** Opens Lightning listening, ready to talk. */
internal fun lightningTalk(c: Context): Pair<Boolean, String> = try {
    c.startActivity(LightningActivity.intent(c, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true to ""
} catch (e: Exception) { false to (e.message ?: e.javaClass.simpleName) }

internal fun liveToggle(c: Context): Pair<Boolean, String> = LiveToggle.toggle(c)

internal fun voiceChatToggle(c: Context): Pair<Boolean, String> = VoiceChatService.toggle(c)

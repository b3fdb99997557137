/*
 * Completion callback that ends MP3 playback through finishMp3Playback, which releases the player,
 * clears voice.player, deletes the file and resumes the waiting coroutine.
 */
package com.privarix.app.lightning

import android.media.MediaPlayer
import java.io.File
import kotlinx.coroutines.CancellableContinuation

internal class PlaybackCompletionListener(
    private val mp: MediaPlayer,
    private val voice: LightningVoice,
    private val file: File,
    private val cont: CancellableContinuation<Unit>,
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(it: MediaPlayer) = finishMp3Playback(mp, voice, file, cont)
}

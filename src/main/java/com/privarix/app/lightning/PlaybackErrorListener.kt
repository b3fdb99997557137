/*
 * Error callback that ends MP3 playback the same way as completion, so the suspended caller
 * resumes normally instead of failing.
 */
package com.privarix.app.lightning

import android.media.MediaPlayer
import java.io.File
import kotlinx.coroutines.CancellableContinuation

internal class PlaybackErrorListener(
    private val mp: MediaPlayer,
    private val voice: LightningVoice,
    private val file: File,
    private val cont: CancellableContinuation<Unit>,
) : MediaPlayer.OnErrorListener {
    override fun onError(player: MediaPlayer?, what: Int, extra: Int): Boolean {
        finishMp3Playback(mp, voice, file, cont)
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true
    }
}

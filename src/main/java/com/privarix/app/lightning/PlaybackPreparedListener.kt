/*
 * After async preparation, starts playback unless the voice was stopped in the meantime; in that
 * case it releases the player, deletes the file and resumes the waiting coroutine.
 */
package com.privarix.app.lightning

import android.media.MediaPlayer
import java.io.File
import kotlinx.coroutines.CancellableContinuation

internal class PlaybackPreparedListener(
    private val voice: LightningVoice,
    private val mp: MediaPlayer,
    private val file: File,
    private val cont: CancellableContinuation<Unit>,
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(it: MediaPlayer) {
        if (voice.stopped) finishMp3Playback(mp, voice, file, cont) else it.start()
    }
}

/*
 * Plays an MP3 file on a new MediaPlayer and suspends until playback ends. Completion, a playback
 * error, a stop before start, or an exception during setup all go through finishMp3Playback, which
 * releases the player, clears voice.player, deletes the file and resumes the coroutine at most
 * once.
 */
package com.privarix.app.lightning

import android.media.MediaPlayer
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun startMp3Playback(voice: LightningVoice, file: File) {
    suspendCancellableCoroutine<Unit> { cont ->
        val mp = MediaPlayer()
        voice.player = mp
        try {
            mp.setAudioAttributes(voice.attrs)
            mp.setDataSource(file.absolutePath)
            mp.setOnCompletionListener(PlaybackCompletionListener(mp, voice, file, cont))
            mp.setOnErrorListener(PlaybackErrorListener(mp, voice, file, cont))
            mp.setOnPreparedListener(PlaybackPreparedListener(voice, mp, file, cont))
            mp.prepareAsync()
        } catch (e: Exception) {
            finishMp3Playback(mp, voice, file, cont)
        }
        // On cancellation this only stops the player; release and file deletion are left to
        // finishMp3Playback.
        cont.invokeOnCancellation(StopPlayerOnCancel(mp))
    }
}

fun finishMp3Playback(
    mp: MediaPlayer,
    voice: LightningVoice,
    f: File,
    cont: CancellableContinuation<Unit>,
) {
    try {
        mp.release()
    } catch (e: Exception) {
    }
    voice.player = null
    f.delete()
    // After cancellation or an earlier call, this skips the resume, but release and deletion still
    // run.
    if (cont.isActive) cont.resume(Unit)
}

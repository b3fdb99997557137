package com.privarix.app.lightning.live

import java.io.DataInputStream

/**
 * Reads the screen reader's playback pipe (protocol 1, big-endian) into [chain]'s reference until
 * the pipe ends. Each record starts with an int type:
 * - 1 audio: int utterance id, long elapsedRealtime ms when it plays, int sample rate, int sample
 *   count, then that many 16-bit samples; [onAudio] runs after each one.
 * - 2 stop: long elapsedRealtime ms from which queued audio is silenced.
 * Any other type, a count over 10 s of audio, or a read error ends the stream.
 */
fun readFrames(input: DataInputStream, chain: ReaderAec.Chain, onAudio: () -> Unit) {
    try {
        input.use { i ->
            while (true) {
                when (i.readInt()) {
                    1 -> {
                        val utt = i.readInt()
                        val at = i.readLong()
                        val rate = i.readInt()
                        val n = i.readInt()
                        if (rate <= 0 || n < 0 || n > rate * 10) return
                        val pcm = ShortArray(n) { i.readShort() }
                        chain.ref.audio(utt, at, pcm, rate)
                        onAudio()
                    }
                    2 -> chain.ref.stop(i.readLong())
                    else -> return
                }
            }
        }
    } catch (_: Exception) {
        // The reader closed the pipe (EOF) or it broke: the reference just stops growing.
    }
}

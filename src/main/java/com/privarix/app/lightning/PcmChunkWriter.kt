/*
 * Per-chunk PCM sink that rejects chunks once the voice is stopped, records the delay to the first
 * written chunk, writes audio, and sets the shared played flag.
 */
package com.privarix.app.lightning

import kotlin.jvm.internal.Ref

internal class PcmChunkWriter(
    private val voice: LightningVoice,
    private val t0: Long,
    private val player: LightningVoice.PcmPlayer,
    private val played: Ref.BooleanRef,
) : (ByteArray) -> Boolean {
    override fun invoke(pcm: ByteArray): Boolean {
        if (voice.stopped) return false
        if (voice.lastFirstAudioMs < 0) {
            // A value of 250,000,000 ns since t0 becomes 250 ms; it is set only while the stored
            // value is still negative.
            voice.lastFirstAudioMs = (System.nanoTime() - t0) / 1_000_000
        }
        player.write(pcm)
        played.element = true
        return true
    }
}

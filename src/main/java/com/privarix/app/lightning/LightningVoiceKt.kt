@file:JvmName("LightningVoiceKt")

package com.privarix.app.lightning

private const val LANG_AR = "ar"

private const val LANG_EN = "en"

/**
 * Sizes a PCM playback buffer: four times the minimum buffer size, at least [rate] bytes,
 * rounded down to an even byte count.
 */
fun pcmBufferBytes(minBuffer: Int, rate: Int): Int {
    // A non-positive minBuffer is ignored, e.g. minBuffer 1,000 and rate 8,001 give 8,001, then
    // 8,000.
    val want = maxOf(if (minBuffer > 0) minBuffer * 4 else 0, rate)
    return (want / 2) * 2
}

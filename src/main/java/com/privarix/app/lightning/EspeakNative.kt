/*
 * Declares JNI entry points into native espeak code; speak() delivers audio to the Sink callback
 * as a short array plus a count.
 */
package com.privarix.app.lightning

import kotlin.jvm.JvmStatic

/** JNI bridge to espeak. */
object EspeakNative {
    fun interface Sink { fun onAudio(pcm: ShortArray, n: Int): Boolean }
    @JvmStatic external fun init(path: String): Int
    @JvmStatic external fun speak(voice: String, text: String, rate: Int, pitch: Int, sink: Sink): Int
    @JvmStatic external fun stop()
}

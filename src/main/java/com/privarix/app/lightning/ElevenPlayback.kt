/*
 * Speaks text through the Eleven stream: picks language and voice, opens the stream, plays PCM or
 * MP3, and maps failures to LtError kinds.
 */
package com.privarix.app.lightning

import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * ElevenLabs playback. Streams raw PCM when [pcm] is set, otherwise MP3.
 */
internal suspend fun elevenPlayback(voice: LightningVoice, text: String, key: String, pcm: Boolean) {
    val lang = if (LtNorm.isArabic(text)) "ar" else "en"
    val body = Eleven.body(
        text,
        voice.s.ttsModel,
        LtStyle.stability(voice.s.style(), voice.s.stability),
        voice.s.speed,
        lang
    )

    val cast = voice.cast
    // A cast picks a language-matched voice, falling back to the configured id on null.
    val voiceId = if (cast != null) {
        LtCast.pickCloudVoice(LtCast.ELEVEN_VOICES, lang, voice.s.voiceId, cast.kind, cast.idx)
            ?: voice.s.voiceId
    } else {
        voice.s.voiceId
    }
    val (conn, input) = Eleven.openStream(key, voiceId, body, pcm, voice.s.base("eleven", Eleven.BASE))
    try {
        if (pcm) voice.playPcm(input) else voice.playMp3(input)
    } catch (error: LtError) {
        // Existing LtError and cancellation are rethrown as is, not rewrapped below.
        throw error
    } catch (error: CancellationException) {
        throw error
    } catch (error: IOException) {
        // Other I/O failures become NET, anything else FORMAT.
        throw LtError(LtError.Kind.NET, error.javaClass.simpleName)
    } catch (error: Exception) {
        throw LtError(LtError.Kind.FORMAT, "audio ${error.javaClass.simpleName}")
    } finally {
        try {
            input.close()
        } catch (error: Exception) {
        }
        // Only a stopped playback also disconnects; close errors are ignored.
        if (voice.stopped) {
            try {
                conn.disconnect()
            } catch (error: Exception) {
            }
        }
    }
}

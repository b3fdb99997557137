/*
 * Loads ElevenLabs voices with a typed or saved key and returns a status message with the list;
 * testElevenVoices runs that on the IO dispatcher and reports the results through callbacks.
 */
package com.privarix.app.lightning

import com.privarix.app.R
import com.privarix.app.ai.KeyText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Список голосов ElevenLabs. */
internal suspend fun LightningController.doLoadVoices(typed: String):
    Pair<String, List<Eleven.Voice>> =
    try {
        val key = KeyText.clean(typed).ifBlank { s.eleven() }
        val voices = Eleven.voices(key, s.base("eleven", Eleven.BASE))
        str(R.string.lt_voices_loaded, voices.size) to voices
    } catch (e: LtError) {
        str(R.string.lt_test_fail, errText(e)) to emptyList()
    }

/** Loads the ElevenLabs voices of the saved key and hands them to [onVoices]. */
internal suspend fun testElevenVoices(ctl: LightningController, onMsg: (String) -> Unit, onVoices: (List<Eleven.Voice>) -> Unit) {
    val (msg, voices) = withContext(Dispatchers.IO) { ctl.doLoadVoices("") }
    onMsg(msg)
    // On failure or with no voices, only the message is reported.
    if (voices.isNotEmpty()) onVoices(voices)
}

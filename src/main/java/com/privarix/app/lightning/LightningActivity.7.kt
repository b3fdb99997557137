/*
 * Renders the settings for the ElevenLabs speech voice, reading and writing the settings object
 * held by the controller. Local Compose state is seeded once from those settings, and each control
 * writes back to them. Voice testing and voice loading run in coroutines, and both report progress
 * through onMsg. The voice picker appears only after the load step has filled the voice list.
 */
package com.privarix.app.lightning

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import com.privarix.app.ui.rule.ChoiceGroup
import com.privarix.app.ui.rule.SectionTitle
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
internal fun ElevenSettings(ctl: LightningController, onMsg: (String) -> Unit) {
    val s = ctl.s
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var voices by remember { mutableStateOf<List<Eleven.Voice>>(emptyList()) }
    var voiceName by remember { mutableStateOf(s.voiceName) }
    var model by remember { mutableStateOf(s.ttsModel) }
    var stab by remember { mutableStateOf(s.stability) }
    var speed by remember { mutableStateOf(s.speed) }

    SectionTitle(stringResource(R.string.lt_voice_key_title))
    KeyStatusLine(s, KeyShare.P.ELEVEN, KeyShare.Feature.TTS)
    OutlinedButton(
        onClick = {
            onMsg(ctx.getString(R.string.lt_testing))
            scope.launch { testElevenVoice(ctl, onMsg) }
        },
    ) { Text("Falar frase de teste") }

    // A blank name falls back to the default-voice label.
    Text(stringResource(R.string.lt_voice, voiceName.ifBlank { stringResource(R.string.lt_voice_default) }))
    OutlinedButton(
        onClick = {
            onMsg(ctx.getString(R.string.lt_testing))
            scope.launch { testElevenVoices(ctl, onMsg) { voices = it } }
        },
    ) { Text("Carregar vozes da conta") }
    if (voices.isNotEmpty()) {
        ChoiceGroup(
            stringResource(R.string.lt_voice_pick),
            voices.take(80).map { it.id to it.name + if (it.detail.isBlank()) "" else " — ${it.detail}" },
            s.voiceId,
        ) { id -> voices.first { it.id == id }.let { v -> s.voiceId = v.id; s.voiceName = v.name; voiceName = v.name } }
    }

    ChoiceGroup(
        stringResource(R.string.lt_model), listOf(
            "eleven_flash_v2_5" to stringResource(R.string.lt_model_flash),
            "eleven_multilingual_v2" to stringResource(R.string.lt_model_multi),
        ), model,
    ) { model = it; s.ttsModel = it }

    Text(stringResource(R.string.lt_stability, (stab * 100).toInt()))
    // While the slider is dragged, only local state changes. The settings are written when the
    // drag finishes. Nine steps give 11 stops, 0.1 apart.
    Slider(
        value = stab, onValueChange = { stab = it },
        valueRange = 0.0f..1.0f, steps = 9,
        onValueChangeFinished = { s.stability = stab },
    )

    Text(stringResource(R.string.lt_speed, "%.2f".format(Locale.US, speed)))
    // Nine steps over 0.7–1.2 give stops 0.05 apart, such as 0.85. The Locale.US format keeps a
    // dot as the decimal separator.
    Slider(
        value = speed, onValueChange = { speed = it },
        valueRange = 0.7f..1.2f, steps = 9,
        onValueChangeFinished = { s.speed = speed },
    )
}

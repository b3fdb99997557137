/*
 * Keeps local Compose state for the espeak variant, rate and pitch, seeded from the controller's
 * settings object, and writes each value back to those settings. The variant is saved on every
 * pick, while the sliders are saved only when a drag ends. The button hands voice selection to the
 * controller inside a coroutine.
 */
package com.privarix.app.lightning

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.privarix.app.R
import com.privarix.app.ui.rule.ChoiceGroup
import kotlinx.coroutines.launch

// Lays out the espeak voice variant, rate and pitch controls of the lightning settings.
@Composable
internal fun EspeakSettings(ctl: LightningController) {
        val settings = ctl.s
        val scope = rememberCoroutineScope()
        // remember has no key, so r, p and v read settings only on first composition, and later
        // outside changes to settings don't reach these controls.
        var r by remember { mutableStateOf(settings.espeakRate.toFloat()) }
        var p by remember { mutableStateOf(settings.espeakPitch.toFloat()) }
        var v by remember { mutableStateOf(settings.espeakVariant) }
        ChoiceGroup(
            stringResource(R.string.lt_espeak_variant), listOf(
                "" to stringResource(R.string.lt_espeak_v_male),
                "m3" to stringResource(R.string.lt_espeak_v_male2),
                "f2" to stringResource(R.string.lt_espeak_v_female),
                "f4" to stringResource(R.string.lt_espeak_v_female2)
            ), v,
            { v = it; settings.espeakVariant = it })
        Text(
            text = stringResource(R.string.lt_espeak_rate, r.toInt())
        )
        // steps = 19 gives 21 stops spaced by 10 (100, 110, … 300); dragging only moves r, and
        // espeakRate is written once the drag finishes, truncated to Int.
        Slider(
            value = r,
            onValueChange = { r = it },
            modifier = Modifier.semantics {
                // Accessibility services announce the whole number rather than the raw float
                // position.
                stateDescription = r.toInt().toString() },
            valueRange = 100f..300f, steps = (300-100)/10 - 1,
            onValueChangeFinished = { settings.espeakRate = r.toInt() }
        )
        Text(
            text = stringResource(R.string.lt_espeak_pitch, p.toInt())
        )
        // steps = 10 gives 12 stops over 0..99 spaced by 9 (0, 9, 18, … 99), and espeakPitch is
        // stored only when the drag ends.
        Slider(
            value = p,
            onValueChange = { p = it },
            modifier = Modifier.semantics {
                stateDescription = p.toInt().toString() },
            valueRange = 0f..99f, steps = 10,
            onValueChangeFinished = { settings.espeakPitch = p.toInt() }
        )
        OutlinedButton(
            onClick = {
                scope.launch {
                    ctl.chooseEspeakVoice()
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                text = stringResource(R.string.lt_choose_voice),
            )
        }
}

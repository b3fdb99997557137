/*
 * Renders the editor for system-setting actions from an ActionDraft and reports every edit through
 * onChange as a copied draft, so the caller owns all draft state. The draft's type picks the mode
 * radios (level and auto modes for brightness, on/off/toggle otherwise) and then the fields for
 * that type. LaunchedEffect blocks write back the effective default mode and, for the
 * screen-reader type, a default reader. Only the remembered service lists persist across
 * recompositions. The private Radio helper draws one fully clickable radio row and is used for
 * every choice list here.
 */
package com.privarix.app.system

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.ui.rule.ActionDraft
import kotlin.math.roundToInt

/**
 * Editor panel for the system-setting action types: picks the mode and the
 * type-specific parameters (brightness level, hotspot credentials,
 * accessibility service).
 */
@Composable
fun SystemActionEditor(draft: ActionDraft, onChange: (ActionDraft) -> Unit) {
    // Context passed to ShizukuShell and the SystemActions service lookups below.
    val ctx = LocalContext.current

    // A missing mode defaults to LEVEL for brightness and TOGGLE otherwise.
    val type = draft.type
    // The fallback is only for display until the effect below stores it; for example, a brightness
    // draft with a null mode shows LEVEL selected right away.
    val mode = draft.mode
        ?: if (type == ActionType.SYS_BRIGHTNESS) "LEVEL" else "TOGGLE"
    // Store the default mode in the draft once per type.
    LaunchedEffect(type) {
        // Keyed by type, so this runs on first composition and again whenever the type changes. A
        // draft that already has a mode is left alone.
        if (draft.mode == null) onChange(draft.copy(mode = mode))
    }

    // Shows why the Shizuku shell is unavailable, if it is.
    if (ShizukuShell.unavailableReason(ctx) != null) {
        // The elvis fallback lets Text take a non-null string even though unavailableReason is
        // called a second time here.
        Text(ShizukuShell.unavailableReason(ctx) ?: "", color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall)
    }
    Text(stringResource(R.string.sys_mode_title),
        modifier = Modifier.semantics { heading() },
        style = MaterialTheme.typography.titleSmall)
    // selectableGroup lets accessibility services announce these rows as one radio group.
    Column(Modifier.selectableGroup()) {
        if (type == ActionType.SYS_BRIGHTNESS) {
            Radio(stringResource(R.string.sys_mode_level), mode == "LEVEL") {
                // Choosing LEVEL fills a missing value with 50, so the slider and the stored value
                // start at the same level.
                onChange(draft.copy(mode = "LEVEL", value = draft.value ?: 50))
            }
            Radio(stringResource(R.string.sys_mode_auto_on), mode == "AUTO_ON") {
                onChange(draft.copy(mode = "AUTO_ON"))
            }
            Radio(stringResource(R.string.sys_mode_auto_off), mode == "AUTO_OFF") {
                onChange(draft.copy(mode = "AUTO_OFF"))
            }
        } else {
            Radio(stringResource(R.string.sys_mode_on), mode == "ON") {
                onChange(draft.copy(mode = "ON")) }
            Radio(stringResource(R.string.sys_mode_off), mode == "OFF") {
                onChange(draft.copy(mode = "OFF")) }
            Radio(stringResource(R.string.sys_mode_toggle), mode == "TOGGLE") {
                onChange(draft.copy(mode = "TOGGLE")) }
        }
    }
    when (type) {
        // The AUTO_ON and AUTO_OFF modes need no extra input, so nothing is drawn for them.
        ActionType.SYS_BRIGHTNESS -> if (mode == "LEVEL") {
            // Target level 0..100 with its value as state description.
            run {
                // The clamp only affects what is shown; a stored 130 displays as 100 but stays in
                // the draft until the slider moves.
                val level = (draft.value ?: 50).coerceIn(0, 100)
                val desc = stringResource(R.string.sys_brightness_level, level)
                Text(desc, style = MaterialTheme.typography.bodyMedium)
                // steps = 19 gives 21 stops 5 apart (0, 5, …, 100). roundToInt turns a snapped
                // float such as 45.0 into 45 before it is stored.
                Slider(value = level.toFloat(),
                    onValueChange = { onChange(draft.copy(mode = "LEVEL", value = it.roundToInt())) },
                    valueRange = 0f..100f,
                    steps = 19,
                    modifier = Modifier.semantics { stateDescription = desc })
            }
            Text(stringResource(R.string.sys_brightness_hint),
                style = MaterialTheme.typography.bodySmall)
        }
        ActionType.SYS_HOTSPOT -> {
            // Set a new name and/or password.
            Text(stringResource(R.string.sys_hotspot_note),
                color = MaterialTheme.colorScheme.tertiary,
                style = MaterialTheme.typography.bodySmall)
            // Each edit also writes the effective mode, so a draft whose mode is still null gets
            // saved with the default.
            OutlinedTextField(draft.param, { onChange(draft.copy(param = it, mode = mode)) },
                modifier = Modifier.fillMaxWidth(), label = { Text("Hotspot name") }, singleLine = true)
            // A null extra shows as an empty field. Clearing the field stores an empty string, not
            // null.
            OutlinedTextField(draft.extra ?: "", { onChange(draft.copy(extra = it, mode = mode)) },
                modifier = Modifier.fillMaxWidth(), label = { Text("Password") },
                supportingText = { Text("Hotspot password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        }
        ActionType.SYS_SCREEN_READER -> {
            // Picker of installed accessibility services, TalkBack first, then by label; the
            // default reader is preselected while no service is chosen yet.
            val services = remember {
                // remember has no keys, so the list is read once while this branch stays in
                // composition. Services installed later appear only after it re-enters.
                SystemActions.installedServices(ctx)
                    .sortedWith(compareBy(InstalledServicesNotTalkback, InstalledServicesLabel))
            }
            // Runs once when this branch enters composition. If defaultReader returns null, no
            // service is preselected.
            LaunchedEffect(Unit) {
                if (draft.param.isBlank()) {
                    val default = SystemActions.defaultReader(ctx)
                    if (default != null) {
                        onChange(draft.copy(param = default.component,
                            label = default.label, mode = mode))
                    }
                }
            }
            Text(stringResource(R.string.sys_sr_pick),
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleSmall)
            if (services.isEmpty()) {
                Text(stringResource(R.string.sys_sr_none_installed),
                    style = MaterialTheme.typography.bodySmall)
            }
            Column(Modifier.selectableGroup()) {
                services.forEach { svc ->
                    val sel = A11yServiceList.normalize(svc.component) ==
                        A11yServiceList.normalize(draft.param)
                    Radio(svc.label, sel) {
                        onChange(draft.copy(param = svc.component,
                            label = svc.label, mode = mode))
                    }
                }
            }
            Text(stringResource(R.string.sys_sr_hint),
                style = MaterialTheme.typography.bodySmall)
        }
        ActionType.SYS_A11Y_SERVICE -> {
            // Generic picker of any installed AccessibilityService; the action
            // param is the service's component name.
            val services = remember { SystemActions.installedServices(ctx) }
            // Currently enabled services get the "on now" suffix.
            val enabled = remember { SystemActions.enabledComponents(ctx) }
            // Resolved once, outside the loop, because it is appended to many rows.
            val onNow = stringResource(R.string.sys_a11y_on_now)
            Text(stringResource(R.string.sys_a11y_pick),
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleSmall)
            if (services.isEmpty()) {
                Text(stringResource(R.string.sys_sr_none_installed),
                    style = MaterialTheme.typography.bodySmall)
            }
            Column(Modifier.selectableGroup()) {
                services.forEach { svc ->
                    val isEnabled = A11yServiceList.contains(enabled, svc.component)
                    // An enabled service shows its picker text followed by " · " and the on-now
                    // string.
                    val name = SystemActions.pickerText(ctx, svc)
                        .let { if (isEnabled) "$it · $onNow" else it }
                    val sel = A11yServiceList.normalize(svc.component) ==
                        A11yServiceList.normalize(draft.param)
                    Radio(name, sel) {
                        onChange(draft.copy(param = svc.component,
                            label = svc.label, mode = mode))
                    }
                }
            }
            Text(stringResource(R.string.sys_a11y_hint),
                style = MaterialTheme.typography.bodySmall)
        }
        else -> Unit
    }
}

/**
 * Draws one radio row. The whole row is the selectable target with the RadioButton role, and the
 * inner RadioButton gets a null onClick. Taps anywhere on the row, including on the text, reach
 * the same handler, and accessibility sees one control rather than two.
 */
@Composable
private fun Radio(text: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth()
        .selectable(selected, role = Role.RadioButton, onClick = onClick)
        .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onClick = null)
        Text(text, Modifier.padding(start = 8.dp))
    }
}

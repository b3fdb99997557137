/*
 * Builds the settings screen section where each provider's API key is entered, replaced or
 * removed, plus optional per-feature override keys. ProviderKeysSection draws one card per
 * KeyShare.P entry and opens KeyEditor for at most one provider at a time. KeyEditor saves or
 * clears the shared key and, behind a switch, shows an OverrideRow for each feature; both enter
 * keys through the masked KeyField. Reads from LightningSettings are cached with remember, so
 * every save or clear calls a change callback that bumps a tick counter and forces those reads to
 * run again.
 */
package com.privarix.app.lightning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.ui.rule.Hint
import com.privarix.app.ui.rule.SectionTitle

/**
 * The when is exhaustive, so a new Feature constant will not compile until it gets a label here.
 */
@Composable
fun featureName(f: KeyShare.Feature): String = stringResource(
    when (f) {
        KeyShare.Feature.CHAT -> R.string.lt_feat_chat
        KeyShare.Feature.ASSISTANT -> R.string.lt_feat_assistant
        KeyShare.Feature.TTS -> R.string.lt_feat_tts
        KeyShare.Feature.STT -> R.string.lt_feat_stt
    })

/**
 * Joins labels in p.features order with a localized separator; a provider with CHAT and TTS yields
 * the chat label, the separator, then the TTS label.
 */
@Composable
fun featureList(p: KeyShare.P): String {
    val sep = stringResource(R.string.lt_feat_sep)
    return p.features.map { featureName(it) }.joinToString(sep)
}

/** Status line for one provider and feature: own override, shared key, or missing. */
@Composable
fun KeyStatusLine(
    s: LightningSettings,
    p: KeyShare.P,
    f: KeyShare.Feature,
    tick: Int = 0,
) {
    // The settings calls are cached and are not Compose state, so the line refreshes only when the
    // caller passes a new tick after a write.
    val hasOwn = remember(p, f, tick) { s.hasOverride(p, f) }
    val hasShared = remember(p, f, tick) { s.hasShared(p) }
    // An own override takes precedence over the shared key, and a missing key is reported only
    // when neither exists.
    val line = when {
        hasOwn -> stringResource(R.string.lt_key_uses_own)
        hasShared -> stringResource(R.string.lt_key_uses_shared, p.brand, featureList(p))
        else -> stringResource(R.string.lt_key_missing, p.brand, featureList(p))
    }
    Hint(line)
}

@Composable
fun ProviderKeysSection(
    s: LightningSettings,
    onMsg: (String) -> Unit,
    onChanged: () -> Unit = {},
) {
    // A single nullable provider, so opening one card's editor closes any other.
    var expanded by remember { mutableStateOf<KeyShare.P?>(null) }
    // Bumped after every save or clear so the remember(p, tick) lookups below read settings again.
    var tick by remember { mutableIntStateOf(0) }

    SectionTitle(stringResource(R.string.lt_keys_list_title))
    Hint(stringResource(R.string.lt_keys_list_hint))

    // Each card caches its own hasShared result per tick and feeds it to both the heading and the
    // editor.
    KeyShare.P.entries.forEach { p ->
        val has = remember(p, tick) { s.hasShared(p) }
        val statusText =
            stringResource(if (has) R.string.lt_key_saved_state else R.string.lt_key_none_state)
        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Brand, saved or missing state and feature list form one heading, so a screen
                // reader announces the whole row at once.
                val rowDesc = stringResource(R.string.lt_key_row, p.brand, statusText, featureList(p))
                Text(
                    rowDesc,
                    Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleSmall,
                )
                // Clicking the open provider collapses it, and clicking another one switches to
                // it.
                OutlinedButton(
                    onClick = {
                        expanded = if (expanded == p) null else p
                    },
                    Modifier.fillMaxWidth(),
                ) {
                    // The spoken description passes the brand as a format argument, while the
                    // visible text below builds its own wording around the same resource.
                    val expandDesc = stringResource(
                        if (expanded == p) R.string.lt_key_collapse else R.string.lt_key_manage,
                        p.brand,
                    )
                    Text(
                        if (expanded == p) {
                            "${p.brand} ${stringResource(R.string.lt_key_collapse)}"
                        } else {
                            "${stringResource(R.string.lt_key_manage)} — ${p.brand}"
                        },
                        Modifier.semantics { contentDescription = expandDesc },
                    )
                }
                if (expanded == p) {
                    // The tick is bumped before onChanged, so this section's status has already
                    // been invalidated when the outer callback runs.
                    KeyEditor(s, p, has, onMsg) {
                        tick++
                        onChanged()
                    }
                }
            }
        }
    }
}

@Composable
private fun KeyEditor(
    s: LightningSettings,
    p: KeyShare.P,
    hasShared: Boolean,
    onMsg: (String) -> Unit,
    changed: () -> Unit,
) {
    val ctx = LocalContext.current
    // Keyed on p, so typed text is dropped when another provider opens; it is never prefilled with
    // the stored key.
    var k by remember(p) { mutableStateOf("") }

    KeyField(stringResource(R.string.lt_key_field, p.brand), hasShared, k, { LightningSettings.keyShapeOk(it, p) }) { k = it }
    Button(
        {
            // The typed key is cleared after saving so it does not stay in composition state. The
            // message uses ctx.getString because stringResource cannot be called inside a click
            // handler.
            if (k.isNotBlank()) s.setShared(p, k)
            k = ""
            changed()
            onMsg(ctx.getString(R.string.lt_key_saved_for, p.brand))
        },
        Modifier.fillMaxWidth(),
        enabled = k.isNotBlank() && LightningSettings.keyShapeOk(k, p),
    ) { Text(stringResource(R.string.lt_key_save)) }

    // hasShared comes from the parent and updates only after changed() bumps its tick.
    if (hasShared) {
        TextButton(onClick = {
            s.clearShared(p)
            changed()
            onMsg(ctx.getString(R.string.lt_key_cleared_for, p.brand))
        }) { Text(stringResource(R.string.lt_key_clear_shared, p.brand)) }
    }

    // Advanced: per-feature overrides, shown from the start when any override is already set.
    if (p.features.size > 1) {
        // The starting value is computed once per provider, so saving or clearing overrides later
        // does not flip the switch.
        var advanced by remember(p) { mutableStateOf(p.features.any { s.hasOverride(p, it) }) }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.lt_key_advanced, p.brand),
                Modifier.weight(1f),
            )
            Switch(checked = advanced, onCheckedChange = { advanced = it })
        }
        if (advanced) {
            // Overrides are offered only for providers with more than one feature, one row per
            // feature.
            p.features.forEach { f -> OverrideRow(s, p, f, onMsg, changed) }
        }
    }
}

@Composable
private fun OverrideRow(
    s: LightningSettings,
    p: KeyShare.P,
    f: KeyShare.Feature,
    onMsg: (String) -> Unit,
    changed: () -> Unit,
) {
    val ctx = LocalContext.current
    val name = featureName(f)
    var text by remember(p, f) { mutableStateOf("") }
    // Kept as local state and set directly on save or clear, because the parent's tick is not a
    // key here and would not refresh it.
    var hasOwn by remember(p, f) { mutableStateOf(s.hasOverride(p, f)) }

    Text(
        stringResource(
            R.string.lt_key_override_state,
            name,
            stringResource(if (hasOwn) R.string.lt_key_override_on else R.string.lt_key_override_off),
        ),
    )
    // No shape check is passed, so this field never shows an error, but the save button below
    // still requires a valid shape.
    KeyField(stringResource(R.string.lt_key_override, name), hasOwn, text) { text = it }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(
            onClick = {
                s.setOverride(p, f, text)
                text = ""
                hasOwn = true
                changed()
                onMsg(ctx.getString(R.string.lt_key_override_saved, name))
            },
            enabled = text.isNotBlank() && LightningSettings.keyShapeOk(text, p),
        ) { Text(stringResource(R.string.lt_key_override_save, name)) }
    }

    // Clearing is offered only while this feature has its own key, and the status text above flips
    // to off.
    if (hasOwn) {
        TextButton(onClick = {
            s.clearOverride(p, f)
            hasOwn = false
            changed()
            onMsg(ctx.getString(R.string.lt_key_override_cleared, name))
        }) { Text(stringResource(R.string.lt_key_override_clear, name)) }
    }
}

/** A masked key field: a stored key shows as its placeholder, and a key of the wrong shape is marked. */
@Composable
private fun KeyField(
    label: String,
    has: Boolean,
    value: String,
    shapeOk: (String) -> Boolean = { true },
    onChange: (String) -> Unit,
) {
    // The field is marked as an error only for non-blank text of the wrong shape; the placeholder
    // shows whether a key is stored, never the key itself.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        placeholder = { Text(stringResource(if (has) R.string.lt_key_saved_state else R.string.lt_key_none_state)) },
        singleLine = true,
        isError = value.isNotBlank() && !shapeOk(value),
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
}

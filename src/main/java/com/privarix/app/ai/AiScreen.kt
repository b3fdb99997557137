/*
 * Compose screens for an assistant that turns a typed or spoken description into one rule, plus a
 * settings panel for the provider, the model and the keys. AiAssistantScreen keeps the
 * conversation, draft, busy flag, status, parsed rule and issues in remembered Compose state. It
 * passes all of that to send, which appends the user turn and runs AiClient.chat on the screen's
 * coroutine scope. send then parses the reply with RuleJson.parseSingle and writes back the rule,
 * the issues and the status. AiSettingsSection writes through an AiSettings store and re-reads its
 * flags into local state after each change so the panel redraws. ChoiceDialogField is the picker
 * for both provider and model.
 */
package com.privarix.app.ai

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.ai.AiPresets.Provider
import com.privarix.app.core.FmdCore
import com.privarix.app.engine.RuleIO
import com.privarix.app.engine.RuleJson
import com.privarix.app.ui.rule.Announce
import com.privarix.app.ui.rule.Hint
import com.privarix.app.ui.rule.SectionTitle
import com.privarix.app.ui.common.SwitchRow
import com.privarix.app.ui.tools.ToolScaffold
import com.privarix.app.ui.tools.issueText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A full-width button showing the current value; it opens a dialog with one radio
 * option per entry and closes after a pick.
 */
@Composable
private fun ChoiceDialogField(title: String, valueLine: String, options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
    // Whether the dialog is shown; it lives only in this call site's composition and resets if the
    // field leaves composition.
    var open by remember { mutableStateOf(false) }
    OutlinedButton(
        onClick = { open = true },
        modifier = Modifier.fillMaxWidth().semantics { role = Role.DropdownList },
    ) { Text(valueLine, modifier = Modifier.fillMaxWidth()) }
    // While closed, only the button is composed and the dialog is not in composition at all.
    if (!open) return
    AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { open = false }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(title, modifier = Modifier.semantics { heading() }) },
        text = {
            Column(modifier = Modifier.selectableGroup().verticalScroll(rememberScrollState())) {
                // Each pair is (id, label): the id is compared with selected and passed to onPick,
                // and the label is only displayed.
                options.forEach { (id, label) ->
                    val sel = id == selected
                    // Remembered per onPick and id, so the click lambda is rebuilt only when
                    // either changes; it reports the id first and then closes the dialog.
                    val pick = remember(onPick, id) { { onPick(id); open = false } }
                    Row(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            .selectable(selected = sel, role = Role.RadioButton, onClick = pick)
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so the whole Row, through selectable, handles the tap
                        // and the radio is not a second click target.
                        RadioButton(selected = id == selected, onClick = null)
                        Text(label, modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
        },
    )
}

/**
 * The assistant provider, model and keys. Keys are write-only here (set / replace /
 * clear): the fields start empty and never show a stored key.
 */
@Composable
fun AiSettingsSection() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // One store instance per composition of this section; the values below are read from it once
    // and later change only through the handlers here.
    val store = remember { AiSettings(ctx) }
    var provider by remember { mutableStateOf(store.provider) }
    var model by remember { mutableStateOf(store.model) }
    var loaded by remember { mutableStateOf(store.loadedModels) }
    var key by remember { mutableStateOf("") }
    var hasKey by remember { mutableStateOf(store.hasKey) }
    var hasOverride by remember { mutableStateOf(store.hasOverride) }
    // The advanced panel starts open when an override is already stored.
    var advanced by remember { mutableStateOf(store.hasOverride) }
    var override by remember { mutableStateOf("") }
    // Disables both test buttons and shows the spinner while a request runs.
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    Announce(status)

    SectionTitle(stringResource(R.string.ai_settings))
    Hint(stringResource(R.string.ai_privacy))

    val mName = stringResource(provider.label)
    ChoiceDialogField(
        stringResource(R.string.ai2_pick_provider),
        stringResource(R.string.ai2_provider_value, mName),
        Provider.entries.map { it.id to stringResource(it.label) },
        provider.id,
    ) { pick ->
        val p = Provider.of(pick) ?: return@ChoiceDialogField
        // The store's provider is set before model and loaded are re-read, so those two reflect
        // whatever the store reports after the switch.
        store.provider = p; provider = p
        model = store.model; loaded = store.loadedModels
        status = ctx.getString(R.string.ai2_provider_value, ctx.getString(p.label))
    }

    // Suggested presets come first, labelled with id and tag, then any loaded ids not already
    // suggested, labelled by the id itself; e.g. suggested [a, b] and loaded [b, c] give a, b, c.
    val suggested = AiPresets.models(provider)
    val suggestedIds = suggested.map { it.id }
    val conversationModelOpts = suggested.map { it.id to ctx.getString(R.string.ai2_model_item, it.id, ctx.getString(it.tag)) } +
        loaded.filter { it !in suggestedIds }.map { it to it }
    // The model picker is hidden when neither presets nor loaded models exist.
    if (conversationModelOpts.isNotEmpty()) {
        ChoiceDialogField(
            stringResource(R.string.ai2_pick_model),
            stringResource(R.string.ai2_model_value, model),
            conversationModelOpts,
            model,
        ) { id -> model = id; store.model = id; status = ctx.getString(R.string.ai2_model_value, id) }
    }

    // The key pasted but not yet saved, else the stored one.
    fun keyNow(): String? = KeyText.clean(key).ifEmpty { null } ?: store.key()

    // A readable line for an assistant error, with a shortened detail.
    fun errLine(ctx: Context, e: AiClient.AiError): String =
        ctx.getString(when (e.kind) {
            // Each error kind maps to one message; a non-blank detail is appended in parentheses,
            // cut to its first 120 characters.
            AiClient.AiError.Kind.NO_KEY -> R.string.ai_err_no_key
            AiClient.AiError.Kind.BAD_URL -> R.string.ai_bad_url
            AiClient.AiError.Kind.HTTP -> R.string.ai_err_http
            AiClient.AiError.Kind.NETWORK -> R.string.ai_err_network
            AiClient.AiError.Kind.EMPTY -> R.string.ai_err_empty
        }) + if (!e.detail.isBlank()) " (" + e.detail.take(120) + ")" else ""

    // A real check of the pasted-or-saved key, not just presence.
    OutlinedButton(
        onClick = {
            val k = keyNow()
            val base = store.base
            if (k == null) { status = ctx.getString(R.string.ai_err_no_key); return@OutlinedButton }
            busy = true; status = ctx.getString(R.string.lt_testing)
            scope.launch {
                // On success the returned list replaces loaded, which feeds the model options
                // above; only the local state is set here.
                AiClient.ping(base, k, store)
                    .onSuccess { loaded = it; status = ctx.getString(R.string.ai_key_valid) }
                    .onFailure {
                        // Failures that are not AiError fall back to the generic message, with "?"
                        // when they carry no message.
                        status = if (it is AiClient.AiError) errLine(ctx, it)
                        else ctx.getString(R.string.lt_err_generic, it.message ?: "?")
                    }
                // Runs after either branch, so the button re-enables whatever the outcome.
                busy = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
    ) { Text(stringResource(R.string.ai2_test_provider)) }

    // The field below keeps at most 400 characters, and its supporting text joins the saved/none
    // status with a provider-specific hint.
    Hint(stringResource(R.string.ai2_shared_key_hint, mName))
    // The label stays short; the longer explanation sits in the Hint above the field.
    OutlinedTextField(
        value = key, onValueChange = { key = it.take(400) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.ai2_shared_key, mName)) },
        supportingText = { Text(stringResource(if (hasKey) R.string.ai_key_saved else R.string.ai_key_none) + " " + stringResource(when (provider) {
            // This when is an expression over Provider, so adding a provider needs a branch here
            // or the code will not compile.
            Provider.GEMINI -> R.string.ai2_key_hint_gemini
            Provider.OPENAI -> R.string.ai2_key_hint_openai
            Provider.GROQ -> R.string.ai2_key_hint_groq
        })) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        visualTransformation = PasswordVisualTransformation(),
    )

    // An optional per-provider key override.
    SwitchRow(stringResource(R.string.ai2_key_advanced), advanced) { advanced = it }
    // Turning advanced off hides the override field but keeps its typed text; Save ignores that
    // text while advanced is off.
    if (advanced) {
        Hint(stringResource(R.string.ai2_key_override_hint, mName))
        OutlinedTextField(
            value = override, onValueChange = { override = it.take(400) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.ai2_key_override)) },
            supportingText = { Text(stringResource(if (hasOverride) R.string.ai_key_saved else R.string.ai_key_none)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = PasswordVisualTransformation(),
        )
        // hasKey is re-read as well, as the store decides it after an override is cleared.
        if (hasOverride) TextButton(onClick = {
            store.clearOverride(); hasOverride = false; hasKey = store.hasKey
            status = ctx.getString(R.string.ai2_key_override_cleared)
        }) { Text(stringResource(R.string.ai2_key_override_clear)) }
    }
    // Only inputs that are non-empty after KeyText.clean are stored, and only those fields are
    // emptied. With nothing typed, Save just refreshes the flags and still reports saved. setKey
    // and setOverride receive the raw text, not the cleaned text.
    Button(
        onClick = {
            if (KeyText.clean(key).isNotEmpty()) { store.setKey(key); key = "" }
            if (advanced && KeyText.clean(override).isNotEmpty()) { store.setOverride(override); override = "" }
            hasKey = store.hasKey; hasOverride = store.hasOverride
            status = ctx.getString(R.string.ai_saved)
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.ai2_key_save)) }

    // Sends one request to the chosen model chain with the current key.
    OutlinedButton(
        onClick = {
            val k = keyNow()
            if (k == null) { status = ctx.getString(R.string.ai_err_no_key); return@OutlinedButton }
            val target = AiClient.Target(
                store.base,
                AiPresets.chain(provider, model.ifBlank { AiPresets.defaultModel(provider) }),
            )
            busy = true; status = ctx.getString(R.string.lt_testing)
            scope.launch {
                // A blank model falls back to the provider's default before the chain is built.
                // Any successful reply counts as a pass; its text is not checked for the word.
                runCatching { AiClient.chat(target, k, "Reply with the single word: pong", null, listOf("system" to "You are a connectivity check.")) }
                    .onSuccess { status = ctx.getString(R.string.ai2_model_test_ok) }
                    .onFailure {
                        // Errors are mapped as in the key test: AiError through errLine, anything
                        // else through the generic message.
                        val err = it as? AiClient.AiError
                        status = if (err != null) errLine(ctx, err)
                        else ctx.getString(R.string.lt_err_generic, it.message ?: "?")
                    }
                busy = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
    ) { Text(stringResource(R.string.ai2_test_model)) }
    // The spinner is shared by both test buttons.
    if (busy) CircularProgressIndicator()
    // After clearKey both flags are re-read from the store rather than set directly.
    if (hasKey) TextButton(onClick = {
        store.clearKey(); hasKey = store.hasKey; hasOverride = store.hasOverride
        status = ctx.getString(R.string.ai_key_cleared)
    }) { Text(if (hasOverride) stringResource(R.string.ai2_key_override_clear) else stringResource(R.string.lt_key_clear_shared, mName)) }
    // The polite live region lets status changes be read out without taking focus.
    status?.let { Text(it, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = MaterialTheme.colorScheme.primary) }
}

/**
 * The describe-to-create assistant. The whole message history is sent every turn;
 * each reply is parsed as a single rule, and its import issues are listed when no
 * rule came out of it.
 */
@Composable
fun AiAssistantScreen(onBack: () -> Unit, onOpenRule: (Long) -> Unit) {
    val ctx = LocalContext.current
    // This cast requires the application class to be PrivaRixApp; anything else throws
    // ClassCastException here.
    val app = ctx.applicationContext as PrivaRixApp
    val settings = remember { AiSettings(ctx) }
    val scope = rememberCoroutineScope()
    // The full conversation: a system prompt, then user and assistant turns in order; send passes
    // all of it to chat each turn.
    val history = remember { mutableStateListOf<AiClient.Msg>() }
    val input = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    val rule = remember { mutableStateOf<RuleJson.RuleData?>(null) }
    val issues = remember { mutableStateOf<List<RuleJson.Issue>>(emptyList()) }
    // Read once at first composition, so the settings open by default only when no key is stored
    // at that point.
    var showSettings by remember { mutableStateOf(!settings.hasKey) }
    Announce(status.value)

    // Speech results are appended to whatever is already typed.
    val voice = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) {
            // Only the first recognition result is used.
            r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let {
                // A non-blank draft gets a space and the result appended; e.g. "turn off" plus
                // "wifi" gives "turn off wifi".
                input.value = if (input.value.isBlank()) it else input.value + " " + it
            }
        }
    }

    ToolScaffold(stringResource(R.string.ai_title), onBack) {
        Hint(stringResource(R.string.ai_intro))
        Hint(stringResource(R.string.ai_privacy), true)
        TextButton(onClick = { showSettings = !showSettings }) { Text(stringResource(R.string.ai_settings)) }
        if (showSettings) {
            AiSettingsSection()
            HorizontalDivider()
        }
        // Label and hint switch from describing to correcting once the history is non-empty.
        OutlinedTextField(
            value = input.value, onValueChange = { input.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(if (history.isEmpty()) R.string.ai_describe else R.string.ai_correct)) },
            supportingText = { Text(stringResource(if (history.isEmpty()) R.string.ai_describe_hint else R.string.ai_correct_hint)) },
        )
        OutlinedButton(
            onClick = {
                try {
                    voice.launch(
                        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    )
                } catch (e: ActivityNotFoundException) {
                    // Thrown when no activity handles the speech intent; it is reported as a
                    // status instead of crashing.
                    status.value = ctx.getString(R.string.ai_voice_unavailable)
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.ai_voice)) }
        // Sends the draft as the next user turn; the draft is cleared only after a reply arrives.
        Button(
            onClick = { send(ctx, history, scope, busy, status, settings, rule, issues, input, input.value) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && !input.value.isBlank(),
        ) { Text(stringResource(if (history.isEmpty()) R.string.ai_generate else R.string.ai_send_correction)) }
        if (busy.value) CircularProgressIndicator()
        status.value?.let { Text(it, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = MaterialTheme.colorScheme.primary) }
        // Issues appear only when the last reply gave no rule; at most 20 are listed.
        if (issues.value.isNotEmpty() && rule.value == null) {
            SectionTitle(stringResource(R.string.import_issues))
            issues.value.take(20).forEach {
                Text(issueText(ctx, it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // Sends every issue, not just the 20 listed, as a new user turn. A successful reply
            // clears the draft field even though its text was not part of this turn.
            OutlinedButton(
                onClick = {
                    send(
                        ctx, history, scope, busy, status, settings, rule, issues, input,
                        ctx.getString(R.string.ai_fix_issues_prompt, issues.value.joinToString("\n") { issueText(ctx, it) }),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) { Text(stringResource(R.string.ai_ask_fix)) }
        }
        // The parsed rule is only held in memory until the user imports it.
        rule.value?.let { r ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(r.name, style = MaterialTheme.typography.titleMedium)
                    Button(
                        onClick = {
                            scope.launch {
                                // On success the conversation, rule and issues are reset before
                                // navigating to the new rule's id; on failure all of them are kept
                                // so the user can retry.
                                runCatching { app.importRule(r) }
                                    .onSuccess { id ->
                                        history.clear(); rule.value = null; issues.value = emptyList()
                                        onOpenRule(id)
                                    }
                                    .onFailure { status.value = ctx.getString(R.string.lt_err_generic, it.message ?: "?") }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.ai_open_editor)) }
                }
            }
        }
    }
}

/**
 * Runs one assistant turn, using the caller's state holders for history, busy, status, rule,
 * issues and the draft input.
 */
internal fun send(
    ctx: Context, history: SnapshotStateList<AiClient.Msg>, scope: CoroutineScope,
    busy: MutableState<Boolean>, status: MutableState<String?>, store: AiSettings,
    rule: MutableState<RuleJson.RuleData?>, issues: MutableState<List<RuleJson.Issue>>,
    input: MutableState<String>, userText: String,
) {
    // busy is set before the coroutine starts, so a second tap during a request returns here.
    if (userText.isBlank() || busy.value) return
    busy.value = true; status.value = ctx.getString(R.string.ai_working)
    // The system prompt is added only when the history is empty, so it stays first until the
    // history is cleared.
    if (history.isEmpty()) history += AiClient.Msg("system", AiSchema.systemPrompt())
    history += AiClient.Msg("user", userText)
    scope.launch {
        try {
            // history.toList() sends a snapshot, so turns added while the request runs do not
            // change what is sent.
            val reply = AiClient.chat(store, history.toList())
            history += AiClient.Msg("assistant", reply)
            // Replaces the rule and issues from the previous turn; r is null when the reply does
            // not yield a rule.
            val (r, iss) = RuleJson.parseSingle(reply, RuleIO.edition, FmdCore::planProgram)
            rule.value = r; issues.value = iss
            // The invalid message carries the number of issues found.
            status.value = if (r != null) ctx.getString(R.string.ai_ready) else ctx.getString(R.string.ai_invalid, iss.size)
            input.value = ""
        } catch (e: AiClient.AiError) {
            // The failed turn is dropped so it is not re-sent with the next one.
            history.removeAt(history.size - 1)
            // Here the detail is shown in full, while the settings panel cuts it to 120
            // characters.
            status.value = ctx.getString(when (e.kind) {
                AiClient.AiError.Kind.NO_KEY -> R.string.ai_err_no_key
                AiClient.AiError.Kind.BAD_URL -> R.string.ai_bad_url
                AiClient.AiError.Kind.HTTP -> R.string.ai_err_http
                AiClient.AiError.Kind.NETWORK -> R.string.ai_err_network
                AiClient.AiError.Kind.EMPTY -> R.string.ai_err_empty
            }) + if (!e.detail.isBlank()) " (" + e.detail + ")" else ""
        } finally {
            // Clears busy on every outcome, including exceptions other than AiError, which this
            // block does not catch.
            busy.value = false
        }
    }
}

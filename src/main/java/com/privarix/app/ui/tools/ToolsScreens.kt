/*
 * Builds the Compose screens behind the app's tools: a variables list with add, edit and delete
 * dialogs, a gallery of rule templates, and an import/export page. Every screen is wrapped in
 * ToolScaffold, a scrolling column under a top bar with a back button. On the import/export page,
 * each system file picker hands its chosen file to a coroutine started from
 * rememberCoroutineScope. That coroutine runs a task, a backup or a parse, and writes its outcome
 * into shared state: message for one-line results, and pending for a parse result. While pending
 * is non-null, a confirmation dialog is shown, and only that dialog's confirm button hands the
 * result and the chosen conflict strategy to ImportConfirmAction.
 */
package com.privarix.app.ui.tools

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.data.model.Variable
import com.privarix.app.engine.MagicValues
import com.privarix.app.engine.RuleIO
import com.privarix.app.engine.RuleJson
import com.privarix.app.engine.RuleTemplates
import com.privarix.app.engine.VariableStore
import com.privarix.app.ui.rule.Announce
import com.privarix.app.ui.rule.ChoiceGroup
import com.privarix.app.ui.rule.Hint
import com.privarix.app.ui.rule.SectionTitle
import com.privarix.app.ui.rule.VarEditDialog
import com.privarix.app.ui.rule.varTypeLabel
import com.privarix.app.util.SettingsBackup
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---------- Common scaffold for tool screens ----------
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ToolScaffold(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // The scaffold's inner padding comes first and 16dp more is added inside it, so content never
    // runs under the top bar. Because the column scrolls vertically, children are measured with
    // unbounded height, so content should not try to fill the remaining height.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = { BackButton(onBack) }
        )
    }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            content()
        }
    }
}

/** The top bar's way back. */
@Composable
fun BackButton(onBack: () -> Unit) {
    // The back control is a text label from resources, not an icon.
    TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
}

/* ============================ VARIABLES ============================ */

@Composable
fun VariablesScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // remember without keys runs init only when the screen first enters composition, not on every
    // recomposition. It sits above the flow read so the store is set up before its flow is
    // collected. Its return value is discarded.
    androidx.compose.runtime.remember { VariableStore.init(ctx) }
    // Every emission of the store's flow recomposes the list, so puts and deletes show up without
    // any manual refresh.
    val vars by VariableStore.flow.collectAsState()
    // A non-null value opens the edit dialog for that variable. adding below is a separate flag
    // for the new-variable dialog.
    var edit by remember { mutableStateOf<Variable?>(null) }
    var adding by remember { mutableStateOf(false) }

    ToolScaffold(stringResource(R.string.variables), onBack) {
        Hint(stringResource(R.string.variables_hint))
        Button(onClick = { adding = true }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.var_add))
        }
        // An empty list shows only this text, and the loop below then draws nothing.
        if (vars.isEmpty()) Text(stringResource(R.string.variables_empty))
        for (v in vars) {
            Card(Modifier.fillMaxWidth()) {
                // Tapping anywhere on the row opens the editor for this variable. The delete
                // button inside the row takes its own clicks.
                Row(Modifier.fillMaxWidth().clickable { edit = v }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // The name is shown in braces, in the same form the magic values are
                        // listed in below.
                        Text("{${v.name}}", style = MaterialTheme.typography.titleSmall)
                        // The line reads as the type's label, a middle dot, then the stored value
                        // as is.
                        Text(stringResource(varTypeLabel(v.type)) + " \u00b7 " + v.value, style = MaterialTheme.typography.bodySmall)
                    }
                    // Deletion is by name and happens at once, with no confirmation.
                    OutlinedButton(onClick = { VariableStore.delete(v.name) }) { Text(stringResource(R.string.delete)) }
                }
            }
        }

        HorizontalDivider()
        SectionTitle(stringResource(R.string.magic_values))
        Hint(stringResource(R.string.magic_values_hint))
        // These entries are only listed for reference and cannot be edited here.
        for (mv in MagicValues.ENTRIES) {
            Text("${stringResource(mv.labelRes)}  {${mv.name}}", style = MaterialTheme.typography.bodySmall)
        }
    }

    // Passing null opens the dialog for a new variable. When put returns false, a long toast
    // reports the too-many error. The dialog closes in both cases.
    if (adding) VarEditDialog(null, { adding = false }) { v ->
        if (!VariableStore.put(v)) Toast.makeText(ctx, ctx.getString(R.string.var_err_too_many), Toast.LENGTH_LONG).show()
        adding = false
    }
    // The edit path calls put and closes the dialog without looking at put's result.
    edit?.let { VarEditDialog(it, { edit = null }) { v -> VariableStore.put(v); edit = null } }
}

/* ============================ TEMPLATES ============================ */

@Composable
fun TemplatesScreen(onBack: () -> Unit, onOpenRule: (Long) -> Unit) {
    val ctx = LocalContext.current
    // The cast fails with ClassCastException if the application object is not a PrivaRixApp.
    val app = ctx.applicationContext as PrivaRixApp
    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Availability is checked once per composition and is not rechecked while the screen stays
    // shown. Each template is built once here to show what its rule holds.
    val list = remember { RuleTemplates.ALL.filter { RuleTemplates.available(ctx, it) }.map { it to it.build(ctx) } }

    ToolScaffold(stringResource(R.string.templates), onBack) {
        Hint(stringResource(R.string.templates_hint))
        for ((tpl, rule) in list) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(ctx.getString(tpl.titleRes), style = MaterialTheme.typography.titleSmall)
                    Text(ctx.getString(tpl.descRes), style = MaterialTheme.typography.bodySmall)
                    if (tpl.needsSetup) Hint(stringResource(R.string.template_needs_setup), true)
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.pick_trigger), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                    // When no label resource exists for the trigger, the tpl_mode_extras text is
                    // shown instead.
                    Text(ctx.getString(RuleIO.triggerLabelRes(rule.trigger) ?: R.string.tpl_mode_extras))
                    Text(stringResource(R.string.template_actions, rule.actions.size))
                    // Conditions are counted across all actions. For example, two actions with 1
                    // and 3 resolved conditions show 4.
                    Text(stringResource(R.string.template_conds, rule.actions.sumOf { it.resolvedConditions().size }))
                    Spacer(Modifier.height(6.dp))
                    Button(onClick = {
                        scope.launch {
                            // The rule is built anew so its texts follow the current language; a
                            // name clash keeps both rules.
                            val id = app.importRule(tpl.build(ctx))
                            Toast.makeText(ctx, ctx.getString(R.string.backup_done, 1), Toast.LENGTH_SHORT).show()
                            // After importRule returns the new rule's id, the app navigates
                            // straight to that rule.
                            onOpenRule(id)
                        }
                    }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.template_use))
                    }
                }
            }
        }
    }
}

/* ============================ IMPORT / EXPORT ============================ */

/** Renders one validation [RuleJson.Issue] as text. */
fun issueText(c: android.content.Context, i: RuleJson.Issue): String {
    // Codes not listed here, through else, fall back to the generic field message. Several codes
    // share one message, such as both unavailable codes.
    val what = c.getString(when (i.code) {
        RuleJson.Code.NOT_JSON -> R.string.ie_not_json
        RuleJson.Code.BAD_FORMAT -> R.string.ie_bad_format
        RuleJson.Code.NEWER_VERSION -> R.string.ie_newer
        RuleJson.Code.NO_RULES -> R.string.ie_no_rules
        RuleJson.Code.TOO_MANY_RULES -> R.string.ie_too_many_rules
        RuleJson.Code.TRIGGER_UNAVAILABLE, RuleJson.Code.ACTION_UNAVAILABLE -> R.string.ie_unavailable
        RuleJson.Code.UNKNOWN_ACTION, RuleJson.Code.UNKNOWN_CONDITION, RuleJson.Code.BAD_TRIGGER -> R.string.ie_unknown
        RuleJson.Code.BAD_STRUCTURE, RuleJson.Code.EMPTY_PROGRAM -> R.string.ie_structure
        RuleJson.Code.BAD_NAME -> R.string.ie_name
        else -> R.string.ie_field
    })
    // Positions are stored 0-based and shown 1-based. For example, rule 0 with action 2 reads as
    // rule 1, action 3. A negative rule means the issue has no position, and a negative action
    // means the issue belongs to the whole rule.
    val where = when {
        i.rule < 0 -> ""
        i.action < 0 -> c.getString(R.string.ie_in_rule, i.rule + 1)
        else -> c.getString(R.string.ie_in_action, i.rule + 1, i.action + 1)
    }
    // Blank parts (no position, no detail) are left out.
    return listOf(where, what, i.detail).filter { it.isNotBlank() }.joinToString(" \u2014 ")
}

/**
 * Composes the import/export page: a settings file, rule export per rule or for all rules, rule
 * import, and local backups. It also composes the confirmation dialog that every rule import
 * passes through.
 */
@Composable
fun ImportExportScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as PrivaRixApp
    val scope = rememberCoroutineScope()

    // Holds a parse result waiting for the user. Whenever it is non-null, the confirmation dialog
    // at the bottom is shown.
    val pending = remember { mutableStateOf<RuleJson.Result?>(null) }
    // The strategy starts at RENAME and is remembered, so a choice carries over to later imports
    // while the screen stays composed.
    val conflict = remember { mutableStateOf(RuleIO.Conflict.RENAME) }
    val message = remember { mutableStateOf<String?>(null) }
    // The backup list is read once on entry and refreshed only after a successful backupNow.
    val backups = remember { mutableStateOf(RuleIO.backups(ctx)) }
    // Exporting asks the user for a file first; the chosen rule ids are held here meanwhile
    // (null exports all).
    val exportIds = remember { mutableStateOf<List<Long>?>(null) }
    // Until the repository's first emission the list is empty, so the export-all button starts
    // disabled.
    val rules by app.ruleRepository.observeAll().collectAsState(initial = emptyList())
    // Result messages are announced to screen readers.
    Announce(message.value)

    // A null uri means the picker was cancelled, and then nothing runs. exportIds is set by the
    // click handler before launch, so the task sees which rules were picked.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch { ExportTask(ctx, app, uri, exportIds, message).run() }
    }
    // The parse result and any failure text reach the screen through the pending and message
    // states handed to ImportTask.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch { ImportTask(app, uri, ctx, pending, message).run() }
    }

    // Settings have their own file, apart from the rules file.
    val settingsExport = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // Either the success text or the failure text becomes the message. A null exception
            // message is shown as an empty detail.
            message.value = try {
                ExportSettingsTask(app, uri).run(); ctx.getString(R.string.settings_export_done)
            } catch (e: Exception) { ctx.getString(R.string.export_failed, e.message ?: "") }
        }
    }
    val settingsImport = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            try {
                // importJson returns a count that is shown in the result message, plus an optional
                // rules text that is embedded in the settings file.
                val (n, rulesJson) = SettingsBackup.importJson(ctx, RuleIO.readFrom(app, uri))
                message.value = ctx.getString(R.string.settings_import_done, n)
                // The rules the file holds go through the same confirmation as a rules file.
                if (rulesJson != null) pending.value = RuleIO.parse(rulesJson)
            } catch (e: Exception) {
                message.value = ctx.getString(R.string.import_failed, e.message ?: "")
            }
        }
    }

    ToolScaffold(stringResource(R.string.import_export), onBack) {
        // The latest result message is shown at the top of the page, above every section.
        message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

        SectionTitle(stringResource(R.string.settings_file_title))
        Hint(stringResource(R.string.settings_file_hint))
        Button(onClick = {
            settingsExport.launch("privarix-settings.json")
        }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.settings_export)) }
        Button(onClick = {
            settingsImport.launch(arrayOf("application/json", "text/plain", "*/*"))
        }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.settings_import)) }

        HorizontalDivider()
        // Per-rule / all rules export, via the system file picker.
        SectionTitle(stringResource(R.string.export_title))
        Button(onClick = {
            exportIds.value = null   // null exports all
            exportLauncher.launch("privarix-rules.json")
        }, modifier = Modifier.fillMaxWidth(), enabled = rules.isNotEmpty()) {
            Text(stringResource(R.string.export_all, rules.size))
        }
        for (r in rules) {
            // The suggested file name is built from the rule's name.
            OutlinedButton(onClick = {
                exportIds.value = listOf(r.id)
                exportLauncher.launch("privarix-${r.name}.json")
            }, modifier = Modifier.fillMaxWidth()) { Text(r.name) }
        }

        HorizontalDivider()
        // Import via the system file picker + confirmation dialog.
        SectionTitle(stringResource(R.string.import_title))
        Hint(stringResource(R.string.import_hint))
        Button(onClick = {
            importLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))
        }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.import_pick)) }

        HorizontalDivider()
        // Backup of all rules.
        SectionTitle(stringResource(R.string.backup_title))
        // This is read on every recomposition. A value of 0 or less shows the never-backed-up
        // text.
        val last = RuleIO.lastBackup(ctx)
        Hint(if (last > 0) stringResource(R.string.backup_last, DateFormat.getDateTimeInstance().format(Date(last)))
             else stringResource(R.string.backup_never))
        Hint(stringResource(R.string.backup_hint, 7))
        Button(onClick = {
            scope.launch {
                // A null file means nothing was written (no rules), and the list is left as it was.
                val f = try { RuleIO.backupNow(app) } catch (_: Exception) { null }
                // A thrown error and a null result both end in the failure message.
                if (f != null) {
                    backups.value = RuleIO.backups(ctx)
                    message.value = ctx.getString(R.string.backup_done, f.name)
                } else message.value = ctx.getString(R.string.backup_failed)
            }
        }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.backup_now)) }
        // Each listed backup file gets its own restore button, labelled with the file's
        // modification time.
        for (f in backups.value) {
            OutlinedButton(onClick = {
                scope.launch {
                    // The file is read on the IO dispatcher. Any read error becomes null and
                    // produces the failure message.
                    val text = try { withContext(Dispatchers.IO) { f.readText() } } catch (_: Exception) { null }
                    if (text == null) {
                        message.value = ctx.getString(R.string.import_failed)
                    } else {
                        val decoded = RuleIO.parse(text)
                        // pending is set even when the result is empty or fatal. A fatal result
                        // makes the dialog list its reasons, while an empty one shows a summary of
                        // 0 and no confirm button. Both cases also set the failure message.
                        pending.value = decoded
                        if (decoded.rules.isEmpty() || decoded.fatal) message.value = ctx.getString(R.string.import_failed)
                    }
                }
            }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.backup_restore) + "  \u00b7  " +
                    DateFormat.getDateTimeInstance().format(Date(f.lastModified())),
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // Import confirmation dialog: summary, rejected items, conflict strategy.
    pending.value?.let { result ->
        AlertDialog(
            onDismissRequest = ClearPendingAction(pending),
            title = { Text(stringResource(R.string.import_confirm)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A fatal result shows every issue, with no cap, and offers no confirm button.
                    if (result.fatal) {
                        // Nothing in the file was usable, so only the reasons are listed.
                        for (i in result.issues) Text(issueText(ctx, i), color = MaterialTheme.colorScheme.error)
                    } else {
                        // The summary gives how many rules can be imported and how many were
                        // rejected.
                        Text(stringResource(R.string.import_summary, result.rules.size, result.rejected))
                        // The names are recomputed from the current rules on each composition, so
                        // clashes follow the repository's latest state.
                        val existing = rules.map { it.name }.toSet()
                        for (e in result.rules) {
                            // Never an invisible rename: a clash is flagged before the user commits.
                            val clash = if (existing.contains(e.name))
                                stringResource(R.string.import_exists, e.name) else e.name
                            // When no label resource exists for the trigger, the raw trigger value
                            // is printed instead.
                            Text("$clash \u00b7 ${RuleIO.triggerLabelRes(e.trigger)?.let { stringResource(it) } ?: e.trigger} \u00b7 " +
                                stringResource(R.string.action_count, e.actions.size),
                                style = MaterialTheme.typography.bodySmall)
                        }
                        if (result.issues.isNotEmpty()) {
                            SectionTitle(stringResource(R.string.import_issues))
                            // At most 30 issues are drawn here, and any beyond that are not shown.
                            for (i in result.issues.take(30)) Text(issueText(ctx, i), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                        // The strategy choice appears only if at least one imported name clashes.
                        // Its keys must match the Conflict enum names, because the selected key is
                        // compared with conflict.value.name.
                        if (result.rules.any { existing.contains(it.name) }) {
                            ChoiceGroup(
                                stringResource(R.string.conflict_title),
                                listOf("RENAME" to stringResource(R.string.conflict_rename),
                                    "SKIP" to stringResource(R.string.conflict_skip),
                                    "REPLACE" to stringResource(R.string.conflict_replace)),
                                conflict.value.name, ConflictSelectAction(conflict))
                        }
                    }
                }
            },
            confirmButton = {
                if (!result.fatal && result.rules.isNotEmpty()) {
                    // The confirm button exists only for a non-fatal result with at least one
                    // rule. The import_yes test tag identifies it.
                    TextButton(onClick = ImportConfirmAction(result, scope, pending, app, ctx, conflict, message),
                        modifier = Modifier.testTag("import_yes")) { Text(stringResource(R.string.import_confirm_yes)) }
                }
            },
            dismissButton = { TextButton(onClick = ClearPendingAction(pending)) { Text(stringResource(R.string.cancel)) } }
        )
    }
}

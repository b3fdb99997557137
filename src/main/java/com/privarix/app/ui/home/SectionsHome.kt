/*
 * Builds the Compose screens for the home menu, the rules list and the about page. SectionsHome
 * and RulesScreen read the rule list from HomeViewModel's rules flow, so every change made through
 * the view model redraws both screens. RulesScreen owns the actions: it wraps the stateless
 * RulesList and turns each tool string that RulesList emits into a dialog, a file picker, a view
 * model call or a navigation route. RulesList keeps only short-lived UI state, which is the rule
 * waiting for delete confirmation and whether the tools popup is open. AboutScreen looks up its
 * optional text by resource name at runtime, so those sections appear only when the strings exist.
 */
package com.privarix.app.ui.home

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.privarix.app.R
import com.privarix.app.data.model.Rule
import com.privarix.app.ui.Routes
import com.privarix.app.ui.common.SettingsPopup

/**
 * The four-section home menu.
 */
@Composable
fun SectionsHome(
    onRules: () -> Unit, onLightning: () -> Unit,
    onSettings: () -> Unit, onAbout: () -> Unit,
    vm: HomeViewModel = viewModel()
) {
    // Collecting the flow as state makes this screen recompose on each emission, so the counts on
    // the rules button stay current.
    val rules by vm.rules.collectAsState()
    // The service state is read once, when the screen is first composed. After that it changes
    // only when the refresh button below is pressed.
    val serviceOn = remember { mutableStateOf(vm.isServiceEnabled()) }

    Scaffold(topBar = { Text(stringResource(R.string.app_name)) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The warning card is shown only while the last check reported the service as off.
            if (!serviceOn.value) Card(colors = CardDefaults.cardColors(MaterialTheme.colorScheme.errorContainer), modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stringResource(R.string.access_off), style = MaterialTheme.typography.titleSmall)
                    // When openAccessibilitySettings returns false, the button falls back to
                    // enableViaShell.
                    Button(onClick = { if (!vm.openAccessibilitySettings()) vm.enableViaShell() }, Modifier.heightIn(min = 56.dp)) { Text(stringResource(R.string.access_btn)) }
                    // This re-queries the view model and stores the result. When it comes back
                    // true, the next recomposition drops the whole card.
                    OutlinedButton(onClick = { serviceOn.value = vm.isServiceEnabled() }, Modifier.heightIn(min = 48.dp)) { Text(stringResource(R.string.access_refresh)) }
                    Text(stringResource(R.string.access_shell_hint)); Text(stringResource(R.string.access_help))
                }
            }
            // The description is formatted with the total rule count and then the enabled count.
            // For example, five rules with three enabled pass 5 and 3.
            SectionButton(stringResource(R.string.home_sec_rules), stringResource(R.string.home_sec_rules_desc, rules.size, rules.count { it.enabled }), onRules)
            SectionButton(stringResource(R.string.home_sec_lightning), stringResource(R.string.home_sec_lightning_desc), onLightning)
            SectionButton(stringResource(R.string.home_sec_settings), stringResource(R.string.home_sec_settings_desc), onSettings)
            SectionButton(stringResource(R.string.home_sec_about), stringResource(R.string.home_sec_about_desc), onAbout)
        }
    }
}

@Composable
private fun SectionButton(title: String, desc: String, onClick: () -> Unit) {
    // Every section button fills the width and is at least 88dp tall. Title and description are
    // stacked and aligned to the start.
    Button(onClick = onClick, Modifier.fillMaxWidth().heightIn(min = 88.dp), contentPadding = PaddingValues(20.dp)) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, style = MaterialTheme.typography.headlineSmall)
            Text(desc, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// ---- RULES screen: name-only list, tap = edit, long-press = delete confirm ----
@Composable
fun RulesScreen(
    onBack: () -> Unit, onAddRule: () -> Unit, onEditRule: (Long) -> Unit, onTool: (String) -> Unit, vm: HomeViewModel = viewModel()
) {
    val rules by vm.rules.collectAsState()
    // This flag only drives the reset confirmation dialog below. Nothing is deleted until that
    // dialog is confirmed.
    var resetting by remember { mutableStateOf(false) }
    // "exportvoice" writes the voice-command rules to a file the user picks.
    val voiceExport = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) vm.exportVoiceRules(uri)
    }
    // Deletion goes through the view model by id. The list then updates from the rules flow, not
    // from local state. Import and export live on the import/export screen; any other tool name
    // is a route of the graph.
    RulesList(rules, onAddRule, onEditRule, onTool = { t ->
        when (t) {
            "reset" -> resetting = true
            "exportvoice" -> voiceExport.launch("privarix-voice.json")
            "import", "export" -> onTool(Routes.IMPORT_EXPORT)
            else -> onTool(t)
        }
    }, onDelete = { vm.deleteRule(it.id) })
    // Confirming calls deleteAllRules and then clears the flag. Cancel or an outside tap only
    // clears the flag. The body text reuses the single-delete question string.
    if (resetting) AlertDialog(onDismissRequest = { resetting = false },
        title = { Text(stringResource(R.string.rules_reset)) },
        text = { Text(stringResource(R.string.rules_delete_q)) },
        confirmButton = { TextButton(onClick = { vm.deleteAllRules(); resetting = false }, Modifier.testTag("reset_yes")) { Text(stringResource(R.string.delete)) } },
        dismissButton = { TextButton(onClick = { resetting = false }) { Text(stringResource(R.string.cancel)) } })
}

@Composable
fun RulesList(
    rules: List<Rule>, onAddRule: () -> Unit, onEditRule: (Long) -> Unit, onTool: (String) -> Unit,
    onDelete: (Rule) -> Unit
) {
    // Holds the rule captured at long-press that is waiting for confirmation. A value of null
    // means no dialog is shown.
    var deleting by remember { mutableStateOf<Rule?>(null) }
    var showTools by remember { mutableStateOf(false) }

    Scaffold(topBar = {
        Text(stringResource(R.string.home_sec_rules))
    }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp).testTag("rules_list"), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by rule id, so they keep their identity when the list changes.
            // Compose rejects duplicate keys, so ids must be unique. The index is ignored.
            itemsIndexed(rules, key = { _, it -> it.id }) { _, r ->
                RuleNameRow(r, onOpen = { onEditRule(r.id) }, onLongPress = { deleting = r })
            }
            // the single "+" for the rules step
            item {
                // Both buttons sit in one trailing item, so they scroll after the last rule. With
                // an empty list they are the only content.
                OutlinedButton(onClick = onAddRule, Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("add_rule")) {
                    Text(stringResource(R.string.first_run_add_rule))
                }
                OutlinedButton(onClick = { showTools = true }, Modifier.fillMaxWidth().heightIn(min = 56.dp)) {
                    Text(stringResource(R.string.rules_tools))
                }
            }
        }
    }

    // The dialog names the captured rule. On confirm it passes that same Rule to onDelete and then
    // clears the pending value.
    deleting?.let { r ->
        AlertDialog(onDismissRequest = { deleting = null },
            title = { Text(stringResource(R.string.rules_delete_q)) },
            text = { Text(r.name) },
            confirmButton = { TextButton(onClick = { onDelete(r); deleting = null }, Modifier.testTag("delete_yes")) { Text(stringResource(R.string.delete)) } },
            dismissButton = { TextButton(onClick = { deleting = null }, Modifier.testTag("delete_no")) { Text(stringResource(R.string.cancel)) } },
            modifier = Modifier.testTag("delete_dialog")
        )
    }

    // The popup closes through its dismiss callback or through any of its buttons, since each one
    // resets showTools.
    if (showTools) {
        SettingsPopup(stringResource(R.string.rules_tools), { showTools = false }) {
            // The caller dispatches on these exact strings ("reset", "import", "export",
            // "exportvoice", or a route). Renaming one here breaks the matching tool. Each button
            // also closes the popup.
            OutlinedButton(onClick = { onTool("reset"); showTools = false }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.rules_reset)) }
            OutlinedButton(onClick = { onTool("import"); showTools = false }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.rules_import)) }
            OutlinedButton(onClick = { onTool("export"); showTools = false }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.rules_export)) }
            OutlinedButton(onClick = { onTool("exportvoice"); showTools = false }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.rules_export_voice)) }
            // Route constants are passed through unchanged. RulesScreen's else branch forwards
            // them to navigation.
            OutlinedButton(onClick = { onTool(Routes.VARIABLES); showTools = false }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.variables)) }
            OutlinedButton(onClick = { onTool(Routes.TEMPLATES); showTools = false }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.templates)) }
            OutlinedButton(onClick = { onTool(Routes.AI); showTools = false }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.ai_title)) }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RuleNameRow(r: Rule, onOpen: () -> Unit, onLongPress: () -> Unit) {
    // The labels are resolved here during composition, because stringResource is composable and
    // cannot be called inside the semantics or action lambdas below.
    val del = stringResource(R.string.delete)
    val edit = stringResource(R.string.edit_rule)
    val offA11y = stringResource(R.string.rules_off)
    // A tap opens the editor and a long press asks to delete. mergeDescendants reads the card as
    // one node. The custom delete action gives accessibility users the same path as a long press,
    // and stateDescription marks disabled rules.
    Card(
        Modifier.fillMaxWidth()
            .heightIn(min = 56.dp)
            .testTag("rule_${r.id}")
            .combinedClickable(
                onClickLabel = edit,
                onClick = onOpen, onLongClickLabel = del, onLongClick = onLongPress
            )
            .semantics(mergeDescendants = true) { customActions = listOf(CustomAccessibilityAction(del) { onLongPress(); true }); if (!r.enabled) stateDescription = offA11y },
        elevation = androidx.compose.material3.CardDefaults.cardElevation(1.dp)) {
        // Disabled rules are drawn in onSurfaceVariant so they look dimmer than enabled ones.
        Text(r.name, Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
            color = if (r.enabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium)
    }
}
@Composable
fun AboutScreen(onBack: () -> Unit) {
    // The context supplies the package name and the resources used for the by-name lookups below.
    val ctx = LocalContext.current
    Scaffold(topBar = { Text(stringResource(R.string.home_sec_about)) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.app_name), Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineSmall)
            // The version arguments are literals written in this call, not values read from the
            // installed package.
            Text(stringResource(R.string.about_version, "2.3", 220))
            Text(stringResource(R.string.about_body))
            Text(stringResource(R.string.about_package, ctx.packageName), style = MaterialTheme.typography.bodySmall)
            // Optional strings: looked up by name, null when the resource doesn't exist
            fun res(n: String): String? {
                // getIdentifier returns 0 when no string with that name exists. In that case the
                // helper returns null instead of calling getString.
                val id = ctx.resources.getIdentifier(n, "string", ctx.packageName); return if (id != 0) ctx.getString(id) else null
            }
            val licTitle = res("about_licenses_title"); val licBody = res("about_licenses_body")
            // Picks the button label: the dedicated show string first, then the section title, and
            // an empty label when both are missing.
            val licShow = res("about_licenses_show") ?: licTitle ?: ""
            // The licenses section is drawn only when both the title and the body resolve. If
            // either is missing, the whole block is skipped, including the button.
            if (licTitle != null && licBody != null) {
                Text(licTitle, Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
                Text(licBody)
                // The full text is null until the button is pressed. It is remembered inside the
                // conditional block, so it is kept only while the block stays composed.
                val full = remember { mutableStateOf<String?>(null) }
                // The full text is looked up at click time. If it is missing, the value becomes
                // null and nothing extra is shown.
                TextButton(onClick = {
                    val id = ctx.resources.getIdentifier("about_licenses_full", "string", ctx.packageName)
                    full.value = if (id != 0) ctx.getString(id) else null
                }) { Text(licShow) }
                full.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            // The credits line appears only when that string resource exists.
            res("about_sfx_credits")?.let { Text(it) }
            // The back button calls the caller's onBack; this screen does no navigation itself.
            TextButton(onClick = onBack, Modifier.fillMaxWidth()) { Text(stringResource(R.string.back)) }
        }
    }
}

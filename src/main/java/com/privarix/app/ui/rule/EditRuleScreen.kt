package com.privarix.app.ui.rule

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.privarix.app.R
import com.privarix.app.core.FmdCore
import com.privarix.app.data.model.ActionCategory
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.CompareOp
import com.privarix.app.data.model.ConditionLogic
import com.privarix.app.data.model.ConditionSpec
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.data.model.TriggerGroup
import com.privarix.app.data.model.VolumeSequence
import com.privarix.app.engine.ProgramEdit
import com.privarix.app.shortcuts.AsApps
import com.privarix.app.system.SystemActionEditor
import com.privarix.app.ui.common.SwitchRow
import com.privarix.app.ui.tools.BackButton
import com.privarix.app.util.ActionSummary
import com.privarix.app.util.RuleDispatcher
import com.privarix.app.util.conditionSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The action types whose parameters [SystemActionEditor] edits. */
private val SYSTEM_EDITED = setOf(
    ActionType.SYS_BLUETOOTH, ActionType.SYS_DND, ActionType.SYS_BRIGHTNESS, ActionType.SYS_HOTSPOT,
    ActionType.SYS_SCREEN_READER, ActionType.SYS_A11Y_SERVICE, ActionType.SYS_MOBILE_DATA,
)

/**
 * The rule editor: name, trigger and its settings, the program of actions (blocks indented, each
 * action with its own conditions), local variables, options, the permissions the rule needs, the
 * UI recorder and a test run. A named rule saves itself on every change ([EditRuleViewModel]).
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun EditRuleScreen(ruleId: Long?, onBack: () -> Unit, vm: EditRuleViewModel = viewModel()) {
    val ctx = LocalContext.current
    val s by vm.state.collectAsState()
    LaunchedEffect(ruleId) { vm.load(ruleId) }
    // Leaving stores a named rule first; an unnamed one is dropped.
    val leave = { vm.saveIfNamed(onBack) }
    BackHandler(onBack = leave)
    var pickTrigger by remember { mutableStateOf(false) }
    // The action being edited: its index, -1 for a new one; [inside] is the block it goes into.
    var editing by remember { mutableStateOf<Int?>(null) }
    var inside by remember { mutableStateOf<Int?>(null) }
    var conditionsOf by remember { mutableStateOf<Int?>(null) }
    var varEdit by remember { mutableStateOf<com.privarix.app.data.model.Variable?>(null) }
    var varAdd by remember { mutableStateOf(false) }
    var testMsg by remember { mutableStateOf<String?>(null) }
    Announce(testMsg)

    Scaffold(topBar = {
        TopAppBar(title = { Text(stringResource(R.string.edit_rule)) }, navigationIcon = { BackButton(leave) })
    }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
            OutlinedTextField(s.name, vm::setName, Modifier.fillMaxWidth().testTag("rule_name"),
                label = { Text(stringResource(R.string.rule_name)) }, singleLine = true)
            // Nothing is stored until the rule has a name.
            Hint(stringResource(if (s.name.isBlank()) R.string.conditions_need_name else R.string.conditions_autosaved), s.name.isBlank())
            SwitchRow(stringResource(R.string.rules_enabled), s.enabled, "rule_enabled", vm::setEnabled)

            SectionTitle(stringResource(R.string.pick_trigger))
            OutlinedButton(onClick = { pickTrigger = true }, Modifier.fillMaxWidth().testTag("pick_trigger")) {
                Text(VolumeSequence.triggerLabel(ctx, s.triggerKey))
            }
            if (s.gesture == GestureType.VOLUME_SEQUENCE) SequenceEditor(s.sequence, vm::setSequence)
            TriggerFields(s.gesture, s.triggerConfig, vm::setTriggerConfig)
            if (s.gesture == GestureType.AS_APP) AsAppControls(s.id, s.name)
            PermissionNeedsCard(PermissionNeeds.forTrigger(s.gesture, s.triggerConfig) + PermissionNeeds.forActions(s.actions))

            SectionTitle(stringResource(R.string.editor_actions))
            ProgramEdit.problem(s.actions, FmdCore::planProgram)?.let { (_, at) ->
                Hint(stringResource(R.string.ie_structure) + if (at >= 0) " (${at + 1})" else "", true)
            }
            val lines = ProgramEdit.lines(s.actions)
            s.actions.forEachIndexed { i, a ->
                Card(Modifier.fillMaxWidth().padding(start = (lines[i].depth * 16).dp, top = 4.dp).testTag("action_$i")) {
                    Column(Modifier.padding(8.dp)) {
                        Text(a.title(ctx), style = MaterialTheme.typography.titleSmall)
                        ActionSummary.details(ctx, a).takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        if (a.resolvedConditions().isNotEmpty())
                            Text(conditionSummary(a.conditionSpec())(ctx), style = MaterialTheme.typography.bodySmall)
                        FlowRow {
                            if (!a.type.isMarker()) TextButton(onClick = { editing = i }) { Text(stringResource(R.string.edit_action)) }
                            TextButton(onClick = { conditionsOf = i }, Modifier.testTag("conditions_$i")) { Text(stringResource(R.string.editor_conditions)) }
                            // Only If and Repeat headers have a block to add into.
                            if (ProgramEdit.matchingEnd(s.actions, i) >= 0)
                                TextButton(onClick = { inside = i; editing = -1 }) { Text(stringResource(R.string.add_inside)) }
                            TextButton(onClick = { vm.moveAction(i, -1) }, enabled = i > 0) { Text("↑") }
                            TextButton(onClick = { vm.moveAction(i, 1) }, enabled = i < s.actions.lastIndex) { Text("↓") }
                            TextButton(onClick = { vm.removeAction(i) }) { Text(stringResource(R.string.delete)) }
                        }
                    }
                }
            }
            Button(onClick = { inside = null; editing = -1 }, Modifier.fillMaxWidth().padding(top = 8.dp).testTag("add_action")) {
                Text(stringResource(R.string.add_action))
            }
            RecorderCard(vm::addRecorded)

            SectionTitle(stringResource(R.string.var_scope_local))
            for (v in s.localVars) {
                FlowRow {
                    TextButton(onClick = { varEdit = v }) { Text("{${v.name}} = ${v.value}") }
                    TextButton(onClick = { vm.setLocalVars(s.localVars - v) }) { Text(stringResource(R.string.delete)) }
                }
            }
            OutlinedButton(onClick = { varAdd = true }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.var_add)) }

            SectionTitle(stringResource(R.string.rule_safety))
            SwitchRow(stringResource(R.string.allow_shell), s.options.allowShell, "allow_shell") { vm.setOptions(s.options.copy(allowShell = it)) }
            Hint(stringResource(R.string.allow_shell_hint))
            SwitchRow(stringResource(R.string.allow_reply), s.options.allowAutoReply, "allow_reply") { vm.setOptions(s.options.copy(allowAutoReply = it)) }
            Hint(stringResource(R.string.allow_reply_hint))

            // A test run executes the program as it stands now, with the rule's local variables;
            // failing actions report themselves as they run.
            Hint(stringResource(R.string.run_rule_now_hint))
            OutlinedButton(onClick = {
                RuleDispatcher.runRuleNow(ctx, s.name, s.actions, s.localVars, s.options, s.id)
                testMsg = ctx.getString(R.string.run_rule_now_started)
            }, Modifier.fillMaxWidth().padding(top = 8.dp).testTag("test_run"), enabled = s.actions.isNotEmpty()) {
                Text(stringResource(R.string.run_rule_now))
            }
            testMsg?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        }
    }

    if (pickTrigger) TriggerPicker(s.gesture, onPick = { g, seq ->
        if (seq != null) vm.setSequence(seq) else vm.setGesture(g)
        pickTrigger = false
    }, onDismiss = { pickTrigger = false })
    editing?.let { i ->
        ActionDialog(s.actions.getOrNull(i)?.let { ActionDraft.from(it) }, s.apps, onDismiss = { editing = null }) { d ->
            val block = inside
            when {
                i >= 0 -> vm.updateAction(i, d)
                block != null -> vm.addInside(block, d)
                else -> vm.addAction(d)
            }
            editing = null
        }
    }
    conditionsOf?.let { i -> s.actions.getOrNull(i)?.let { ConditionsDialog(i, it, vm) { conditionsOf = null } } }
    if (varAdd) VarEditDialog(null, { varAdd = false }) { v -> vm.setLocalVars(s.localVars.filter { it.name != v.name } + v); varAdd = false }
    varEdit?.let { old ->
        VarEditDialog(old, { varEdit = null }) { v -> vm.setLocalVars(s.localVars.map { if (it.name == old.name) v else it }); varEdit = null }
    }
}

/** Builds a volume sequence key by key; each valid step is applied at once. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SequenceEditor(current: List<Int>, onSet: (List<Int>) -> Unit) {
    var keys by remember(current) { mutableStateOf(current) }
    val res = VolumeSequence.resolve(keys)
    fun set(k: List<Int>) { keys = k; onSet(k) }
    Text(VolumeSequence.arrows(keys).ifEmpty { stringResource(R.string.seq_empty) })
    if (res is VolumeSequence.Resolved.Invalid && keys.isNotEmpty()) Hint(stringResource(res.reasonRes), true)
    FlowRow {
        TextButton(onClick = { set(keys + VolumeSequence.UP) }, enabled = keys.size < VolumeSequence.MAX_LEN) { Text(stringResource(R.string.seq_add_up)) }
        TextButton(onClick = { set(keys + VolumeSequence.DOWN) }, enabled = keys.size < VolumeSequence.MAX_LEN) { Text(stringResource(R.string.seq_add_down)) }
        TextButton(onClick = { set(keys.dropLast(1)) }, enabled = keys.isNotEmpty()) { Text(stringResource(R.string.seq_remove_last)) }
    }
}

/** Triggers by group; key sequences offer the presets and an empty one to build. */
@Composable
private fun TriggerPicker(current: GestureType, onPick: (GestureType, List<Int>?) -> Unit, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.pick_trigger)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                for (g in TriggerGroup.entries) {
                    SectionTitle(stringResource(g.titleRes))
                    if (g.hintRes != 0) Hint(stringResource(g.hintRes))
                    if (g == TriggerGroup.SEQUENCES) {
                        for (p in VolumeSequence.PRESETS) TextButton(onClick = { onPick(GestureType.VOLUME_SEQUENCE, p) }) {
                            Text(VolumeSequence.triggerLabel(ctx, VolumeSequence.key(p)))
                        }
                        TextButton(onClick = { onPick(GestureType.VOLUME_SEQUENCE, null) }) { Text(stringResource(R.string.seq_custom)) }
                    }
                    for (t in GestureType.pickerEntries.filter { it.group == g }) {
                        TextButton(onClick = { onPick(t, null) }, Modifier.testTag("trigger_${t.name}")) {
                            Text((if (t == current) "✓ " else "") + stringResource(t.labelRes))
                        }
                    }
                }
            }
        })
}

/** The settings a trigger type reads from its [TriggerConfig]; blank fields stay unset. */
@Composable
private fun TriggerFields(g: GestureType, c: TriggerConfig, set: (TriggerConfig) -> Unit) {
    @Composable
    fun text(label: Int, v: Any?, hint: Int = 0, f: (String?) -> TriggerConfig) {
        // The field keeps the text as typed ("-", "12."); the config gets what it parses to.
        var t by remember { mutableStateOf(v?.toString().orEmpty()) }
        OutlinedTextField(t, { t = it; set(f(it.ifBlank { null })) }, Modifier.fillMaxWidth(),
            label = { Text(stringResource(label)) }, singleLine = true,
            supportingText = if (hint != 0) ({ Text(stringResource(hint)) }) else null)
    }
    @Composable
    fun choice(label: Int, v: String?, options: List<Pair<String, Int>>, f: (String) -> TriggerConfig) =
        ChoiceGroup(stringResource(label), options.map { it.first to stringResource(it.second) }, v ?: options[0].first) { set(f(it)) }
    when {
        g == GestureType.SYS_BATTERY_LEVEL -> {
            text(R.string.trig_battery_level, c.level) { c.copy(level = it?.toIntOrNull()) }
            choice(R.string.trig_direction, c.direction, listOf("BELOW" to R.string.trig_below, "ABOVE" to R.string.trig_above)) { c.copy(direction = it) }
        }
        g == GestureType.SYS_WIFI_CONNECTED || g == GestureType.SYS_WIFI_DISCONNECTED ->
            text(R.string.trig_ssid, c.ssid, R.string.trig_ssid_hint) { c.copy(ssid = it) }
        g == GestureType.SYS_CALL_INCOMING || g == GestureType.SYS_CALL_ENDED || g == GestureType.SYS_CALL_MISSED ->
            text(R.string.trig_number, c.number, R.string.trig_number_hint) { c.copy(number = it) }
        g == GestureType.SYS_APP_LAUNCHED || g == GestureType.SYS_APP_CLOSED ->
            text(R.string.app_field, c.app) { c.copy(app = it) }
        g == GestureType.SYS_NOTIFICATION -> {
            text(R.string.app_field, c.app) { c.copy(app = it) }
            text(R.string.trig_notif_text, c.text) { c.copy(text = it) }
            choice(R.string.trig_match, c.match, listOf("CONTAINS" to R.string.op_contains, "REGEX" to R.string.op_regex)) { c.copy(match = it) }
        }
        g == GestureType.TIME_DAILY -> {
            text(R.string.trig_time, c.time, R.string.trig_time_hint) { c.copy(time = it) }
            text(R.string.trig_days, c.days, R.string.trig_days_hint) { c.copy(days = it?.toIntOrNull()) }
        }
        g == GestureType.TIME_INTERVAL -> text(R.string.trig_minutes, c.minutes, R.string.trig_minutes_hint) { c.copy(minutes = it?.toIntOrNull()) }
        g == GestureType.TIME_DATE -> {
            text(R.string.trig_date, c.date, R.string.trig_date_hint) { c.copy(date = it) }
            text(R.string.trig_time, c.time, R.string.trig_time_hint) { c.copy(time = it) }
        }
        g == GestureType.TIME_SUN -> {
            choice(R.string.trig_sun, c.sun, listOf("SUNRISE" to R.string.trig_sunrise, "SUNSET" to R.string.trig_sunset)) { c.copy(sun = it) }
            text(R.string.trig_offset, c.offsetMin) { c.copy(offsetMin = it?.toIntOrNull()) }
            text(R.string.trig_lat, c.lat) { c.copy(lat = it?.toDoubleOrNull()) }
            text(R.string.trig_lon, c.lon) { c.copy(lon = it?.toDoubleOrNull()) }
        }
        g.isGeofence -> {
            Hint(stringResource(R.string.trig_geo_hint))
            text(R.string.trig_place, c.placeName) { c.copy(placeName = it) }
            text(R.string.trig_lat, c.lat) { c.copy(lat = it?.toDoubleOrNull()) }
            text(R.string.trig_lon, c.lon) { c.copy(lon = it?.toDoubleOrNull()) }
            text(R.string.trig_radius, c.radiusM) { c.copy(radiusM = it?.toIntOrNull()) }
        }
        g == GestureType.MANUAL -> Hint(stringResource(R.string.trig_manual_hint))
        g == GestureType.AS_APP -> Hint(stringResource(R.string.trig_as_app_hint))
        else -> Unit
    }
}

/** The rule's own app ([AsApps]): built and installed, or removed; an unsaved rule has no id to build it for. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AsAppControls(id: Long, name: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    if (id == 0L) return Hint(stringResource(R.string.asapp_save_first))
    FlowRow {
        TextButton(onClick = {
            Toast.makeText(ctx, R.string.asapp_installing, Toast.LENGTH_SHORT).show()
            scope.launch(Dispatchers.IO) {
                try { AsApps.install(ctx, id, name) }
                catch (e: Exception) { withContext(Dispatchers.Main) { Toast.makeText(ctx, R.string.asapp_fail, Toast.LENGTH_LONG).show() } }
            }
        }, Modifier.testTag("asapp_install")) { Text(stringResource(R.string.asapp_confirm)) }
        TextButton(onClick = {
            Toast.makeText(ctx, R.string.asapp_uninstalling, Toast.LENGTH_SHORT).show()
            AsApps.uninstall(ctx, id)
        }, Modifier.testTag("asapp_remove")) { Text(stringResource(R.string.a_sys_uninstall)) }
    }
}

/**
 * Picks the type of a new action, then edits its fields; system-setting types use
 * [SystemActionEditor], the others the plain fields every action carries.
 */
@Composable
private fun ActionDialog(
    initial: ActionDraft?, apps: List<com.privarix.app.util.InstalledApp>,
    onDismiss: () -> Unit, onSave: (ActionDraft) -> Unit,
) {
    var d by remember { mutableStateOf(initial) }
    AlertDialog(onDismissRequest = onDismiss,
        title = { Text(stringResource(if (initial == null) R.string.add_action else R.string.edit_action)) },
        confirmButton = { d?.let { TextButton(onClick = { onSave(it) }, Modifier.testTag("action_save")) { Text(stringResource(R.string.var_done)) } } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                val draft = d
                if (draft == null) {
                    for (cat in ActionCategory.entries) {
                        SectionTitle(stringResource(cat.titleRes))
                        for (t in ActionType.pickerEntries.filter { it.category == cat }) {
                            TextButton(onClick = { d = ActionDraft(t) }, Modifier.testTag("type_${t.name}")) { Text(stringResource(t.labelRes)) }
                        }
                    }
                    return@Column
                }
                Text(stringResource(draft.type.labelRes), style = MaterialTheme.typography.titleMedium)
                @Composable
                fun field(label: Int, v: Any?, tag: String, f: (String) -> ActionDraft) = OutlinedTextField(
                    v?.toString().orEmpty(), { d = f(it) }, Modifier.fillMaxWidth().testTag(tag),
                    label = { Text(stringResource(label)) })
                if (draft.type in SYSTEM_EDITED) SystemActionEditor(draft) { d = it }
                else {
                    field(R.string.act_field_param, draft.param, "field_param") { draft.copy(param = it) }
                    if (draft.type == ActionType.OPEN_APP && apps.isNotEmpty()) {
                        ChoiceGroup(stringResource(R.string.app_field), apps.map { it.packageName to it.label }, draft.param) {
                            d = draft.copy(param = it, label = apps.firstOrNull { a -> a.packageName == it }?.label.orEmpty())
                        }
                    }
                    field(R.string.act_field_extra, draft.extra, "field_extra") { draft.copy(extra = it.ifEmpty { null }) }
                    field(R.string.act_field_mode, draft.mode, "field_mode") { draft.copy(mode = it.ifEmpty { null }) }
                    field(R.string.act_field_target, draft.target, "field_target") { draft.copy(target = it.ifEmpty { null }) }
                    field(R.string.act_field_value, draft.value, "field_value") { draft.copy(value = it.toIntOrNull()) }
                    field(R.string.act_field_timeout, draft.timeoutMs, "field_timeout") { draft.copy(timeoutMs = it.toLongOrNull()) }
                }
                if (!draft.type.labelIsTypeName) field(R.string.act_field_label, draft.label, "field_label") { draft.copy(label = it) }
                field(R.string.delay_title, draft.delayMs, "field_delay") { draft.copy(delayMs = it.toLongOrNull() ?: 0L) }
                Hint(stringResource(R.string.delay_hint))
            }
        })
}

/** An action's conditions in groups: the logic inside each group, between groups, add and remove. */
@Composable
private fun ConditionsDialog(i: Int, a: GestureAction, vm: EditRuleViewModel, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    var addTo by remember { mutableStateOf<Int?>(null) }
    val logics = ConditionLogic.entries.map { it.name to stringResource(it.labelRes) }
    AlertDialog(onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.edit_action_conditions)) },
        confirmButton = { TextButton(onClick = onDismiss, Modifier.testTag("conditions_done")) { Text(stringResource(R.string.var_done)) } },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                val all = a.resolvedConditions()
                for (g in 0 until a.groupCount()) {
                    SectionTitle(stringResource(R.string.group_title, g + 1))
                    ChoiceGroup(stringResource(R.string.logic_in_group), logics, (a.logicOfGroup(g) ?: ConditionLogic.AND).name) {
                        vm.setGroupLogic(i, g, ConditionLogic.valueOf(it))
                    }
                    all.forEachIndexed { ci, c ->
                        if (c.group == g) {
                            Text(conditionSummary(ConditionSpec(listOf(c), listOf(ConditionLogic.AND), ConditionLogic.AND))(ctx))
                            TextButton(onClick = { vm.removeActionCondition(i, ci) }) { Text(stringResource(R.string.delete)) }
                        }
                    }
                    TextButton(onClick = { addTo = g }, Modifier.testTag("add_condition_$g")) { Text(stringResource(R.string.add_condition_to_group)) }
                    if (a.groupCount() > 1) TextButton(onClick = { vm.removeConditionGroup(i, g) }) { Text(stringResource(R.string.remove_group)) }
                }
                if (a.groupCount() > 1) ChoiceGroup(stringResource(R.string.logic_between_groups), logics, (a.topLogic() ?: ConditionLogic.AND).name) {
                    vm.setTopLogic(i, ConditionLogic.valueOf(it))
                }
                TextButton(onClick = { vm.addConditionGroup(i) }) { Text(stringResource(R.string.add_group)) }
                Hint(stringResource(R.string.add_group_hint))
            }
        })
    addTo?.let { g -> ConditionPicker(onDismiss = { addTo = null }) { vm.addActionConditionFull(i, it, g); addTo = null } }
}

/** A new condition: its type, whether it must hold or must not, and for a variable the comparison. */
@Composable
private fun ConditionPicker(onDismiss: () -> Unit, onAdd: (DeviceCondition) -> Unit) {
    var c by remember { mutableStateOf<DeviceCondition?>(null) }
    AlertDialog(onDismissRequest = onDismiss,
        confirmButton = { c?.let { TextButton(onClick = { onAdd(it) }, Modifier.testTag("condition_save")) { Text(stringResource(R.string.var_done)) } } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.editor_conditions)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                val cur = c
                if (cur == null) {
                    for (t in ConditionType.entries.filter { it.pickable }) {
                        TextButton(onClick = { c = DeviceCondition(t, op = CompareOp.EQ.code.takeIf { t == ConditionType.VARIABLE }) }, Modifier.testTag("cond_${t.name}")) { Text(stringResource(t.labelRes)) }
                    }
                    return@Column
                }
                Text(stringResource(cur.type.labelRes), style = MaterialTheme.typography.titleMedium)
                SwitchRow(stringResource(R.string.cond_required), cur.required) { c = cur.copy(required = it) }
                when (cur.type) {
                    ConditionType.VARIABLE -> {
                        OutlinedTextField(cur.param, { c = cur.copy(param = it.trim()) }, Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.var_name)) }, supportingText = { Text(stringResource(R.string.cond_var_name_hint)) })
                        ChoiceGroup(stringResource(R.string.cond_var_op), CompareOp.entries.map { it.code.toString() to stringResource(it.labelRes) },
                            cur.op.toString()) { c = cur.copy(op = it.toInt()) }
                        OutlinedTextField(cur.value.orEmpty(), { c = cur.copy(value = it) }, Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.cond_var_value)) })
                    }
                    ConditionType.TIME_RANGE, ConditionType.FOREGROUND_APP ->
                        OutlinedTextField(cur.param, { c = cur.copy(param = it.trim()) }, Modifier.fillMaxWidth(),
                            label = { Text(stringResource(if (cur.type == ConditionType.TIME_RANGE) R.string.cond_time_range_hint else R.string.app_field)) })
                    else -> Unit
                }
            }
        })
}

/*
 * Holds one rule's editable state for an editor screen and writes it through RuleRepository.
 * `load` fills an immutable EditRuleUiState from a stored rule, copying legacy rule-level
 * conditions onto its actions. Each mutator replaces the state inside `_state.update`, and most of
 * them then call `autosave`. The setters for name, gesture, sequence and enabled do not autosave.
 * Every save path skips a blank name, runs under `saveMutex`, writes rule-level conditions as
 * empty and then calls `TimeScheduler.rescheduleAll`.
 */
package com.privarix.app.ui.rule

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.privarix.app.PrivaRixApp
import com.privarix.app.data.model.ConditionLogic
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.RuleOptions
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.data.model.Variable
import com.privarix.app.data.model.VolumeSequence
import com.privarix.app.data.repository.RuleRepository
import com.privarix.app.engine.ProgramEdit
import com.privarix.app.engine.RuleJson
import com.privarix.app.engine.TimeScheduler
import com.privarix.app.util.AppListHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EditRuleViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The Application must be a PrivaRixApp, or this cast throws when the view model is
     * created.
     */
    private val repo: RuleRepository = (app as PrivaRixApp).ruleRepository

    /**
     * The single source of truth for the screen. Every change goes through `update`, so concurrent
     * edits each apply to the latest state instead of overwriting one another.
     */
    private val _state = MutableStateFlow(EditRuleUiState())
    /**
     * Lets only one `repo.save` run at a time. `autosave` writes the returned id back before it
     * releases the lock, so the next locked save reads that id and not 0.
     */
    private val saveMutex = Mutex()
    val state: StateFlow<EditRuleUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // The app list loads in its own coroutine, independently of `load`, and fills only
            // `apps`.
            val apps = AppListHelper.listLaunchableApps(getApplication())
            _state.update { it.copy(apps = apps) }
        }
        // This collector runs for the whole life of the view model. Each emission re-filters
        // against the id in the state at that moment, so it starts excluding the rule once `load`
        // or `autosave` sets the id.
        viewModelScope.launch {
            // Leaves the rule being edited out of rules; while id is 0 (not yet saved) every
            // rule is kept.
            repo.observeAll().collect { list ->
                _state.update { it.copy(rules = list.filter { r -> r.id != it.id || it.id == 0L }) }
            }
        }
    }

    /**
     * A null id means a new rule, so the default state stays. An id with no stored rule returns
     * silently without changing anything.
     */
    fun load(ruleId: Long?) {
        if (ruleId == null) return
        viewModelScope.launch {
            val rule = repo.getById(ruleId) ?: return@launch
            val actions = repo.parseActions(rule)
            // Legacy rule-level conditions are copied onto every action when no
            // action has conditions of its own.
            val legacy = repo.parseConditions(rule)
            // Example: legacy conditions [A,B] and two actions without conditions give both
            // actions [A,B]. If any action has conditions of its own, the legacy list is not
            // carried into the state, and the next save writes rule-level conditions empty.
            val migrated = if (legacy.isNotEmpty() && actions.all { it.resolvedConditions().isEmpty() }) {
                actions.map { it.copy(conditions = legacy) }
            } else actions
            _state.update {
                // For the gesture, a gestureType that parses as a volume sequence wins and gives
                // VOLUME_SEQUENCE with its keys. Otherwise the type is looked up by name, and
                // POWER_TRIPLE_PRESS is the fallback.
                it.copy(
                    id = rule.id, name = rule.name,
                    gesture = VolumeSequence.parse(rule.gestureType)?.let { GestureType.VOLUME_SEQUENCE }
                        ?: GestureType.fromName(rule.gestureType) ?: GestureType.POWER_TRIPLE_PRESS,
                    sequence = VolumeSequence.parse(rule.gestureType) ?: emptyList(),
                    actions = migrated,
                    enabled = rule.enabled,
                    triggerConfig = repo.parseTrigger(rule),
                    localVars = repo.parseLocalVars(rule),
                    options = repo.parseOptions(rule),
                    rules = it.rules.filter { r -> r.id != rule.id },
                )
            }
        }
    }

    fun setName(name: String) = _state.update { it.copy(name = name) }
    /**
     * Clears the sequence so that a key list from an earlier volume sequence does not stay
     * attached to another gesture.
     */
    fun setGesture(g: GestureType) = _state.update { it.copy(gesture = g, sequence = emptyList()) }
    /**
     * A key list that resolves to an existing gesture is stored as that gesture, with the sequence
     * cleared through `setGesture`. An Invalid result leaves the state unchanged.
     */
    fun setSequence(keys: List<Int>) = when (val r = VolumeSequence.resolve(keys)) {
        is VolumeSequence.Resolved.Existing -> setGesture(r.type)
        is VolumeSequence.Resolved.Sequence -> _state.update { it.copy(gesture = GestureType.VOLUME_SEQUENCE, sequence = r.keys) }
        is VolumeSequence.Resolved.Invalid -> Unit
    }
    /**
     * Unlike the three setters below, this one does not autosave.
     */
    fun setEnabled(e: Boolean) = _state.update { it.copy(enabled = e) }
    fun setTriggerConfig(c: TriggerConfig) { _state.update { it.copy(triggerConfig = c) }; autosave() }
    fun setLocalVars(v: List<Variable>) { _state.update { it.copy(localVars = v) }; autosave() }
    fun setOptions(o: RuleOptions) { _state.update { it.copy(options = o) }; autosave() }

    /** Replace the editor's contents with parsed rule data; an existing name is kept. */
    fun applyData(d: RuleJson.RuleData) {
        // If the trigger does not parse, the current gesture is kept but the sequence is still
        // reset to empty.
        _state.update {
            it.copy(
                name = if (it.name.isBlank()) d.name else it.name,
                gesture = VolumeSequence.parse(d.trigger)?.let { GestureType.VOLUME_SEQUENCE }
                    ?: GestureType.fromName(d.trigger) ?: it.gesture,
                sequence = VolumeSequence.parse(d.trigger) ?: emptyList(),
                actions = d.actions,
                enabled = d.enabled,
                triggerConfig = d.triggerConfig,
                localVars = d.localVars,
                options = d.options,
            )
        }
        // Persists only if the merged state has a non-blank name.
        autosave()
    }

    /** Append recorded actions. */
    fun addRecorded(list: List<GestureAction>) {
        // An empty list returns early, so no save is triggered.
        if (list.isEmpty()) return
        _state.update { it.copy(actions = it.actions + list) }
        autosave()
    }

    // Program-editing operations (see ProgramEdit).
    fun addAction(d: ActionDraft) {
        // `applyTo(null)` builds a fresh action from the draft, and `ProgramEdit.append` decides
        // where it goes.
        _state.update { it.copy(actions = ProgramEdit.append(it.actions, d.applyTo(null))) }
        autosave()
    }

    /** Insert inside the block opened at [blockStart], just before its matching End. */
    fun addInside(blockStart: Int, d: ActionDraft) {
        _state.update {
            // A negative result from `matchingEnd` leaves the actions unchanged, but `autosave`
            // below still runs.
            val end = ProgramEdit.matchingEnd(it.actions, blockStart)
            if (end >= 0) it.copy(actions = ProgramEdit.insertAt(it.actions, end, d.applyTo(null))) else it
        }
        autosave()
    }

    /** Attach a condition to an action, in the given group. */
    fun addActionConditionFull(actionIndex: Int, c: DeviceCondition, group: Int = 0) =
        editAction(actionIndex) { a ->
            val gl = normalizedGroupLogic(a)
            // The group is clamped to the existing groups. For example, with two groups, group 5
            // becomes 1. The normalized groupLogic is stored along with the condition.
            a.copy(
                conditions = a.resolvedConditions() + c.copy(group = group.coerceIn(0, gl.size - 1)),
                groupLogic = gl,
            )
        }

    fun updateAction(index: Int, d: ActionDraft) {
        _state.update {
            // An out-of-range index leaves the state as is. Otherwise the draft is applied to the
            // existing action, so it edits that action rather than replacing it.
            if (index !in it.actions.indices) return@update it
            val list = it.actions.toMutableList()
            list[index] = d.applyTo(list[index])
            it.copy(actions = list)
        }
        autosave()
    }

    /** Move an action by [by] positions. */
    fun moveAction(index: Int, by: Int) {
        _state.update {
            // Removal happens before insertion. Example: [a,b,c,d] with index 0 and by 2 gives to
            // 2, so removing a and inserting it at 2 yields [b,c,a,d]. A target outside the list
            // changes nothing.
            val to = index + by
            if (index !in it.actions.indices || to !in it.actions.indices) return@update it
            val list = it.actions.toMutableList().also { l ->
                val item = l.removeAt(index); l.add(to, item)
            }
            it.copy(actions = list)
        }
        autosave()
    }

    fun removeAction(index: Int) {
        // Index bounds and block structure are left to `ProgramEdit.remove`.
        _state.update { it.copy(actions = ProgramEdit.remove(it.actions, index)) }
        autosave()
    }

    fun setActionConditions(index: Int, conditions: List<DeviceCondition>) {
        _state.update { s ->
            if (index !in s.actions.indices) return@update s
            val list = s.actions.toMutableList()
            // Replaces the whole condition list and leaves groupLogic and logic untouched.
            list[index] = list[index].copy(conditions = conditions)
            s.copy(actions = list)
        }
        autosave()
    }

    // ---------- Grouped action conditions ----------

    /** Rewrite one action immutably and autosave. */
    private fun editAction(actionIndex: Int, f: (GestureAction) -> GestureAction) {
        _state.update { s ->
            if (actionIndex !in s.actions.indices) return@update s
            // `MutableStateFlow.update` may run its function more than once when updates race, so
            // `f` must be free of side effects.
            s.copy(actions = s.actions.toMutableList().also { it[actionIndex] = f(it[actionIndex]) })
        }
        autosave()
    }

    /** Per-group combine logic for an action, one entry per condition group
     *  ("AND"/"OR"); missing entries default to AND. */
    private fun normalizedGroupLogic(a: GestureAction): MutableList<String> {
        val n = a.groupCount()
        // Example: a groupCount of 3 with groupLogic ["OR"] gives ["OR","AND","AND"]. Entries
        // beyond the group count are dropped.
        return MutableList(n) { a.groupLogic?.getOrNull(it) ?: "AND" }
    }

    /** Add a condition. [group] picks which group it joins (default 0). */
    fun addActionCondition(actionIndex: Int, type: ConditionType, param: String = "", group: Int = 0) =
        editAction(actionIndex) { a ->
            val gl = normalizedGroupLogic(a)
            val g = group.coerceIn(0, gl.size - 1)
            a.copy(
                conditions = a.resolvedConditions() + DeviceCondition(type, param = param, group = g),
                groupLogic = gl,
            )
        }

    fun removeActionCondition(actionIndex: Int, conditionIndex: Int) =
        editAction(actionIndex) { a ->
            val list = a.resolvedConditions().toMutableList()
            // An out-of-range condition index is ignored. groupLogic is normalized from the action
            // as it was before the removal.
            if (conditionIndex in list.indices) list.removeAt(conditionIndex)
            a.copy(conditions = list, groupLogic = normalizedGroupLogic(a))
        }

    /** Set the logic that combines the conditions within [group]. */
    fun setGroupLogic(actionIndex: Int, group: Int, logic: ConditionLogic) =
        editAction(actionIndex) { a ->
            val gl = normalizedGroupLogic(a)
            // An unknown group index is ignored. The logic is stored as the enum's name.
            if (group in gl.indices) gl[group] = logic.name
            a.copy(groupLogic = gl)
        }

    /** Set the logic that combines the groups with each other. */
    fun setTopLogic(actionIndex: Int, logic: ConditionLogic) =
        editAction(actionIndex) { a -> a.copy(logic = logic.name, groupLogic = normalizedGroupLogic(a)) }

    /** Start a new, empty condition group. */
    fun addConditionGroup(actionIndex: Int) =
        editAction(actionIndex) { a ->
            val gl = normalizedGroupLogic(a).also { it.add("AND") }
            // Unset top-level logic becomes AND. No conditions are moved, so the new group,
            // numbered by the old group count, starts empty.
            a.copy(logic = a.logic ?: "AND", groupLogic = gl)
        }

    /** Remove a group and its conditions (the rest renumbered). */
    fun removeConditionGroup(actionIndex: Int, group: Int) =
        editAction(actionIndex) { a ->
            val gl = normalizedGroupLogic(a)
            // The last remaining group cannot be removed, and a bad index returns the action
            // unchanged. `editAction` still autosaves either way.
            if (gl.size <= 1 || group !in gl.indices) return@editAction a
            gl.removeAt(group)
            // Example: with groups 0, 1 and 2, removing 1 drops its conditions, and conditions in
            // group 2 become group 1, matching the shortened groupLogic.
            val list = a.resolvedConditions()
                .filter { it.group != group }
                .map { if (it.group > group) it.copy(group = it.group - 1) else it }
            a.copy(conditions = list, groupLogic = gl)
        }

    /**
     * Persist the rule once it has a name. Saves are serialized via [saveMutex].
     * Rule-level conditions are saved empty; conditions live on each action.
     */
    private fun autosave() {
        // The check is repeated inside the lock because the name can be cleared between the launch
        // and the moment the lock is acquired.
        if (_state.value.name.isBlank()) return  // wait for user to name it first
        viewModelScope.launch {
            saveMutex.withLock {
                val s = _state.value
                if (s.name.isBlank()) return@withLock
                // The returned id is kept so that later saves target the same rule.
                val id = repo.save(
                    id = s.id, name = s.name, gestureType = s.triggerKey,
                    actions = s.actions,
                    conditions = emptyList(),
                    enabled = s.enabled, trigger = s.triggerConfig,
                    localVars = s.localVars, options = s.options,
                )
                // Scheduling is rebuilt after every save so that time-based triggers reflect the
                // edit.
                com.privarix.app.engine.TimeScheduler.rescheduleAll(getApplication())
                // `autoSavedAt` records the wall-clock time of this save for the UI.
                _state.update { it.copy(id = id, autoSavedAt = System.currentTimeMillis()) }
            }
        }
    }

    /** Save if the rule has a name, then call [onDone]; without a name, call [onDone] at once. */
    fun saveIfNamed(onDone: () -> Unit) {
        // With a blank name, `onDone` runs at once. Otherwise it runs only after the save
        // finishes, and it is skipped if the scope is cancelled first.
        if (_state.value.name.isBlank()) { onDone(); return }
        viewModelScope.launch {
            saveMutex.withLock {
                val s = _state.value
                // The positional order here must match the named order used in the other save
                // calls: id, name, gestureType, actions, conditions, enabled, trigger, localVars,
                // options. The returned id is not written back.
                repo.save(s.id, s.name, s.triggerKey, s.actions, emptyList(), s.enabled,
                    s.triggerConfig, s.localVars, s.options,
                )
                com.privarix.app.engine.TimeScheduler.rescheduleAll(getApplication())
            }
            onDone()
        }
    }

    fun save() {
        // Unlike `saveIfNamed`, this gives no callback when the name is blank; nothing happens at
        // all.
        if (_state.value.name.isBlank()) return   // do NOT auto-name
        viewModelScope.launch {
            saveMutex.withLock {
                val s = _state.value
                repo.save(
                    id = s.id, name = s.name,
                    gestureType = s.triggerKey,
                    actions = s.actions,
                    conditions = emptyList(),
                    enabled = s.enabled,
                    trigger = s.triggerConfig,
                    localVars = s.localVars,
                    options = s.options,
                )
                com.privarix.app.engine.TimeScheduler.rescheduleAll(getApplication())
            }
            // Set after the lock is released, so the UI sees it only once the rule and the
            // rescheduling are done.
            _state.update { it.copy(saved = true) }
        }
    }
}

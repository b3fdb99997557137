/*
 * Wraps RuleDao for reading and writing rules. One Converters instance turns the typed actions,
 * conditions, trigger, local variables and options into and out of their JSON columns. Reads pass
 * straight through to the DAO. After each write, the afterChange hook gets the rule id, the
 * resulting rule (or null) and a delete flag. setEnabled skips the hook when the id is missing.
 * Any exception the hook throws is swallowed, so a listener cannot fail a write that already
 * happened.
 */
package com.privarix.app.data.repository

import com.privarix.app.data.db.Converters
import com.privarix.app.data.db.RuleDao
import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.Rule
import com.privarix.app.data.model.RuleOptions
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.data.model.Variable
import kotlinx.coroutines.flow.Flow

class RuleRepository(private val dao: RuleDao) {

    private val converters = Converters()

    /**
     * 規則有增/改/刪/啟停 後的回調（id, 變更後的規則或 null=刪除, 是否刪除）。
     */
    @Volatile var afterChange: ((Long, Rule?, Boolean) -> Unit)? = null

    fun observeAll(): Flow<List<Rule>> = dao.observeAll()
    fun observeEnabled(): Flow<List<Rule>> = dao.observeEnabled()

    suspend fun getById(id: Long): Rule? = dao.getById(id)
    suspend fun getAll(): List<Rule> = dao.getAll()
    suspend fun getEnabled(): List<Rule> = dao.getEnabled()

    /** 依名稱找規則。 */
    suspend fun getByName(name: String): Rule? = dao.getByName(name)

    suspend fun getEnabledByGesture(gestureName: String): List<Rule> =
        dao.getEnabledByGesture(gestureName)

    suspend fun save(
        id: Long = 0,
        name: String,
        gestureType: String,
        actions: List<GestureAction>,
        conditions: List<DeviceCondition>,
        enabled: Boolean = true,
        trigger: TriggerConfig? = null,
        localVars: List<Variable>? = null,
        options: RuleOptions? = null
    ): Long {
        // An id of 0 means a new rule. For an existing id, the stored row is loaded only to carry
        // over createdAt and the three optional JSON columns.
        val existing = if (id != 0L) dao.getById(id) else null
        // Each optional column takes the given value, else the existing column, else a default: ""
        // for trigger, "[]" for vars, "{}" for options. For example, an update with trigger = null
        // keeps the stored trigger JSON, while a new rule with trigger = null gets "".
        val rule = Rule(
            id = id,
            name = name,
            gestureType = gestureType,
            actionsJson = converters.toActionsJson(actions),
            conditionsJson = converters.toConditionsJson(conditions),
            enabled = enabled,
            createdAt = existing?.createdAt ?: System.currentTimeMillis(),
            // null = 保留現值（更新時不覆蓋）
            triggerJson = trigger?.let { converters.triggerJson(it) } ?: existing?.triggerJson ?: "",
            localVarsJson = localVars?.let { converters.varsJson(it) } ?: existing?.localVarsJson ?: "[]",
            optionsJson = options?.let { converters.optionsJson(it) } ?: existing?.optionsJson ?: "{}"
        )
        // A nonzero id updates in place and keeps that id. Otherwise, insert returns the generated
        // id.
        val newId = if (id != 0L) {
            dao.update(rule)
            id
        } else {
            dao.insert(rule)
        }
        // For inserts, the rule was built with id 0, so the hook receives a copy carrying the
        // generated id.
        try { afterChange?.invoke(newId, rule.copy(id = newId), false) } catch (e: Exception) {}
        return newId
    }

    /** 整筆（含 trigger/localVars）插入。 */
    suspend fun insertRaw(rule: Rule): Long {
        val newId = dao.insert(rule)
        // Same as in save: the hook gets the generated id, not the id the incoming rule carried.
        try { afterChange?.invoke(newId, rule.copy(id = newId), false) } catch (e: Exception) {}
        return newId
    }

    /** 整筆更新。 */
    suspend fun updateRaw(rule: Rule) {
        dao.update(rule)
        try { afterChange?.invoke(rule.id, rule, false) } catch (e: Exception) {}
    }

    suspend fun setEnabled(id: Long, enabled: Boolean) {
        // An unknown id returns silently, with no write and no hook call.
        val updated = dao.getById(id)?.copy(enabled = enabled) ?: return
        dao.update(updated)
        try { afterChange?.invoke(id, updated, false) } catch (e: Exception) {}
    }

    suspend fun delete(id: Long) {
        // The hook is invoked before the row is removed, and it receives null with the delete flag
        // set.
        try { afterChange?.invoke(id, null, true) } catch (e: Exception) {}
        dao.deleteById(id)
    }

    /**
     * These parse helpers decode the stored JSON columns back into typed values through the shared
     * Converters.
     */
    fun parseActions(rule: Rule): List<GestureAction> =
        converters.fromActionsJson(rule.actionsJson)

    fun parseConditions(rule: Rule): List<DeviceCondition> =
        converters.fromConditionsJson(rule.conditionsJson)

    fun parseTrigger(rule: Rule): TriggerConfig =
        converters.parseTrigger(rule.triggerJson)

    fun parseLocalVars(rule: Rule): List<Variable> =
        converters.parseVars(rule.localVarsJson)

    fun parseOptions(rule: Rule): RuleOptions =
        converters.parseOptions(rule.optionsJson)
}

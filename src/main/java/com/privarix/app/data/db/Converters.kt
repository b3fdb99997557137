/*
 * Converts rule data between stored JSON strings and model objects through one shared Gson
 * instance. Readers first parse into nullable mirror classes or the models themselves, then drop
 * null entries and fill defaults. Any parse failure returns an empty list or a default object
 * instead of throwing. Writers serialize the models directly, so parsing their output back should
 * give equal values.
 */
package com.privarix.app.data.db

import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.NotifButton
import com.privarix.app.data.model.RuleOptions
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.data.model.VarType
import com.privarix.app.data.model.Variable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class Converters {

    /**
     * One instance is reused by every parse and serialize method in the class.
     */
    private val gson = Gson()

    // ── Modelo de trabajo ↔ JSON almacenado ───────────────────────────────────
    private data class RawCondition(
        val type: String?,
        val required: Boolean?,
        val param: String?,
        val group: Int?,
        val op: Int?,
        val value: String?,
    )

    /**
     * Every field is nullable, so keys absent from stored JSON come through as null and can be
     * replaced with defaults when the model is built.
     */
    private data class RawAction(
        val type: String?,
        val param: String?,
        val displayLabel: String?,
        val conditions: List<RawCondition?>?,
        val logic: String?,
        val groupLogic: List<String?>?,
        val delayMs: Long?,
        val mode: String?,
        val target: String?,
        val value: Int?,
        val timeoutMs: Long?,
        val extra: String?,
        val buttons: List<NotifButton?>?,
    )

    /**
     * An unknown or missing type becomes UNSUPPORTED rather than dropping the condition; a missing
     * required flag defaults to true and a missing group to 0.
     */
    private fun toModel(raw: RawCondition) = DeviceCondition(
        type = ConditionType.fromName(raw.type) ?: ConditionType.UNSUPPORTED,
        required = raw.required ?: true,
        param = raw.param ?: "",
        group = raw.group ?: 0,
        op = raw.op,
        value = raw.value,
    )

    // Las acciones de tipo desconocido se descartan.
    fun fromActionsJson(json: String): List<GestureAction> {
        // Malformed JSON gives an empty list, so a corrupt column never breaks loading the rule.
        val raw = try {
            gson.fromJson<List<RawAction?>>(json, object : TypeToken<List<RawAction?>>() {}.type)
        } catch (_: Exception) {
            emptyList()
        }
        // Gson can return null here, for example for the JSON literal null, so that case also
        // collapses to an empty list.
        return (raw ?: emptyList()).filterNotNull().mapNotNull { r ->
            val at = ActionType.fromName(r.type) ?: return@mapNotNull null
            // delayMs is clamped to 0..5000, so 9000 becomes 5000 and -20 becomes 0; null
            // groupLogic entries become "AND"; only the first three non-null buttons are kept.
            GestureAction(
                type = at,
                param = r.param ?: "",
                displayLabel = r.displayLabel ?: "",
                conditions = r.conditions?.filterNotNull()?.map { toModel(it) } ?: emptyList(),
                logic = r.logic,
                groupLogic = r.groupLogic?.map { it ?: "AND" },
                delayMs = (r.delayMs ?: 0L).coerceIn(0, 5000),
                mode = r.mode,
                target = r.target,
                value = r.value,
                timeoutMs = r.timeoutMs,
                extra = r.extra,
                buttons = r.buttons?.filterNotNull()?.take(3),
            )
        }
    }

    fun toActionsJson(list: List<GestureAction>): String = gson.toJson(list)

    // ── Condiciones de contexto (véase ConditionType) ─────────────────────────
    fun fromConditionsJson(json: String): List<DeviceCondition> {
        val raw = try {
            gson.fromJson<List<RawCondition?>>(
                json,
                object : TypeToken<List<RawCondition?>>() {}.type
            )
        } catch (_: Exception) {
            emptyList()
        }
        // Null entries are removed; conditions with unknown types are kept as UNSUPPORTED.
        return (raw ?: emptyList()).filterNotNull().map(::toModel)
    }

    fun toConditionsJson(list: List<DeviceCondition>): String = gson.toJson(list)

    // ── TriggerConfig ↔ JSON ─────────────────────────────────────────────────
    fun parseTrigger(json: String?): TriggerConfig {
        // A null or blank column means the default trigger, which pairs with triggerJson writing
        // an empty string for it.
        if (json.isNullOrBlank()) return TriggerConfig()
        return try {
            gson.fromJson(json, TriggerConfig::class.java) ?: TriggerConfig()
        } catch (_: Exception) {
            TriggerConfig()
        }
    }

    /**
     * A config equal to a freshly built default is stored as an empty string, and parseTrigger
     * turns that back into the default.
     */
    fun triggerJson(t: TriggerConfig?): String =
        if (t == null || t == TriggerConfig()) "" else gson.toJson(t)

    // ── Variables locales ↔ JSON ──────────────────────────────────────────────
    // Descarta nombres no válidos y completa tipo/valor por defecto.
    fun parseVars(json: String?): List<Variable> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            // A null name is checked as an empty string. Any exception discards the whole list
            // rather than only the bad entries.
            val raw: List<Variable?> =
                gson.fromJson(json, object : TypeToken<List<Variable?>>() {}.type) ?: emptyList()
            raw.filterNotNull()
                .filter { Variable.validName(it.name ?: "") }
                .map { it.copy(type = it.type ?: VarType.TEXT, value = it.value ?: "") }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun varsJson(v: List<Variable>): String = gson.toJson(v)

    // ── Opciones por regla ↔ JSON ─────────────────────────────────────────────
    fun parseOptions(json: String?): RuleOptions {
        // A blank, null-parsing or malformed column yields a default RuleOptions.
        if (json.isNullOrBlank()) return RuleOptions()
        return try {
            gson.fromJson(json, RuleOptions::class.java) ?: RuleOptions()
        } catch (_: Exception) {
            RuleOptions()
        }
    }

    fun optionsJson(o: RuleOptions): String = gson.toJson(o)
}

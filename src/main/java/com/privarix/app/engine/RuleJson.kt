/*
 * Converts rules to and from a versioned JSON transfer document and checks every imported value
 * before building a rule. Export wraps the rule objects from ruleToJson in a root object that
 * carries format, version, app and timestamp. parseFile checks that root first, then hands each
 * rules element to validateRule. parseSingle strips fences and optional wrapping and validates one
 * object. validateRule checks the rule fields and passes each action to validateAction, which
 * rebuilds accepted actions through the Converters codec; any issue in a rule discards the whole
 * rule but keeps all of its issues.
 */
package com.privarix.app.engine

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.privarix.app.data.db.Converters
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.CompareOp
import com.privarix.app.data.model.ConditionLogic
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.RuleOptions
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.data.model.VarType
import com.privarix.app.data.model.Variable
import com.privarix.app.data.model.VolumeSequence
import kotlin.math.floor

/**
 * Transfers rules as JSON. Every imported field is validated before a rule
 * is accepted.
 */
object RuleJson {

    /**
     * Must equal the root "format" string exactly, otherwise parseFile stops with BAD_FORMAT.
     */
    const val FORMAT = "fmd-rules"
    /**
     * Files with a lower or missing version get BAD_FORMAT, higher ones NEWER_VERSION with the
     * number as detail.
     */
    const val VERSION = 1
    const val MAX_NAME = 80
    /**
     * Shared length cap for action text fields, condition param and value, variable values and
     * trigger config strings.
     */
    const val MAX_TEXT = 4000
    const val MAX_ACTIONS = 500
    const val MAX_RULES = 500
    /**
     * Caps the localVars array; MAX_GROUPS caps the groupLogic array, and condition groups are
     * separately limited to 0..19.
     */
    const val MAX_VARS = 50
    const val MAX_GROUPS = 20

    enum class Code {
        NOT_JSON, BAD_FORMAT, NEWER_VERSION, NO_RULES, TOO_MANY_RULES,
        NOT_OBJECT, BAD_NAME, BAD_TRIGGER, TRIGGER_UNAVAILABLE, BAD_ACTIONS,
        TOO_MANY_ACTIONS, UNKNOWN_ACTION, ACTION_UNAVAILABLE, BAD_FIELD,
        OUT_OF_RANGE, TEXT_TOO_LONG, UNKNOWN_CONDITION, BAD_OPERATOR,
        BAD_LOGIC, BAD_STRUCTURE, BAD_VARIABLE, EMPTY_PROGRAM
    }

    /**
     * rule is the element index in the rules array (0 in parseSingle) or -1 for a file-level
     * issue; action is the index in the rule's actions or -1; detail carries a field name, the
     * offending value or a count.
     */
    data class Issue(
        val code: Code,
        val rule: Int = -1,
        val action: Int = -1,
        val detail: String = ""
    )

    /**
     * rejected counts rule elements that produced no RuleData; every issue of a rejected rule is
     * listed, so one rule can add several issues.
     */
    data class Result(
        val rules: List<RuleData>,
        val issues: List<Issue>,
        val rejected: Int
    ) {
        /** True when an issue concerns the file as a whole. */
        val fatal: Boolean get() = issues.any { it.rule < 0 }
    }

    /**
     * What this installation can run. Unavailable actions and triggers are
     * reported as issues.
     */
    class Edition(
        val actionAvailable: (ActionType) -> Boolean = { true },
        val triggerAvailable: (GestureType) -> Boolean = { true }
    )

    /**
     * Compact Gson used for trigger config and option trees and to re-serialize validated action
     * objects; HTML escaping is off so characters such as < and = stay literal in text.
     */
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val pretty: Gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()
    /**
     * Actions are encoded and decoded through this Converters instance in both directions, so
     * transfer JSON and stored actions share one format.
     */
    private val conv = Converters()

    /** A rule in transfer form. */
    data class RuleData(
        val name: String,
        val trigger: String,
        val triggerConfig: TriggerConfig = TriggerConfig(),
        val enabled: Boolean = true,
        val actions: List<GestureAction> = emptyList(),
        val localVars: List<Variable> = emptyList(),
        val options: RuleOptions = RuleOptions()
    )

    // region Export

    /** Builds the versioned export file. */
    fun export(rules: List<RuleData>, app: String, at: Long): String {
        val root = JsonObject()
        root.addProperty("format", FORMAT)
        root.addProperty("version", VERSION)
        root.addProperty("app", app)
        root.addProperty("exportedAt", at)

        val arr = JsonArray()
        // Rules are written in list order, which parseFile keeps for accepted rules.
        for (r in rules) arr.add(ruleToJson(r))
        root.add("rules", arr)
        return pretty.toJson(root)
    }

    /**
     * triggerConfig, localVars and options are only written when they differ from a freshly built
     * default, and validateRule restores those defaults when the keys are absent, so a round trip
     * gives equal values; enabled is always written.
     */
    fun ruleToJson(r: RuleData): JsonObject {
        val o = JsonObject()
        o.addProperty("name", r.name)
        o.addProperty("trigger", r.trigger)
        if (r.triggerConfig != TriggerConfig()) {
            o.add("triggerConfig", gson.toJsonTree(r.triggerConfig))
        }
        o.addProperty("enabled", r.enabled)

        // Reuses the action JSON codec.
        o.add("actions", JsonParser.parseString(conv.toActionsJson(r.actions)))

        if (r.localVars.isNotEmpty()) o.add("localVars", gson.toJsonTree(r.localVars))
        if (r.options != RuleOptions()) o.add("options", gson.toJsonTree(r.options))
        return o
    }

    // endregion
    // region File import

    fun parseFile(text: String, ed: Edition, planner: (IntArray) -> IntArray): Result {
        // Any parse exception, including malformed or truncated text, becomes NOT_JSON with
        // nothing rejected.
        val root = try {
            JsonParser.parseString(text)
        } catch (e: Exception) {
            return Result(emptyList(), listOf(Issue(Code.NOT_JSON)), 0)
        }
        // A valid JSON array or primitive at the top level is also NOT_JSON.
        if (!root.isJsonObject) return Result(emptyList(), listOf(Issue(Code.NOT_JSON)), 0)
        val o = root.asJsonObject

        if (str(o, "format") != FORMAT) {
            return Result(emptyList(), listOf(Issue(Code.BAD_FORMAT)), 0)
        }
        // A missing or non-numeric version reads as 0 and therefore falls into the BAD_FORMAT
        // branch below.
        val version = o.get("version")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt ?: 0
        if (version < VERSION) {
            return Result(emptyList(), listOf(Issue(Code.BAD_FORMAT)), 0)
        }
        if (version > VERSION) {
            return Result(emptyList(), listOf(Issue(Code.NEWER_VERSION, detail = version.toString())), 0)
        }

        // A missing rules key or a non-array value both give NO_RULES.
        val arr = o.get("rules")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: return Result(emptyList(), listOf(Issue(Code.NO_RULES)), 0)
        if (arr.size() == 0) return Result(emptyList(), listOf(Issue(Code.NO_RULES)), 0)
        // For example a file with 501 rules returns TOO_MANY_RULES with detail "501" before any
        // rule is validated.
        if (arr.size() > MAX_RULES) {
            return Result(emptyList(), listOf(Issue(Code.TOO_MANY_RULES, detail = arr.size().toString())), 0)
        }

        val ok = ArrayList<RuleData>()
        val issues = ArrayList<Issue>()
        var rejected = 0
        // Each element is validated on its own, so one bad rule does not stop later ones; its
        // index i tags all of its issues.
        for ((i, el) in arr.withIndex()) {
            val (rule, errs) = validateRule(el, i, ed, planner)
            issues.addAll(errs)
            if (rule != null) ok.add(rule) else rejected++
        }
        return Result(ok, issues, rejected)
    }

    // endregion
    // region Single rule import

    /**
     * Extracts a single rule from text, also when it is wrapped in a markdown
     * code block. The span from the first `{` to the last `}` is parsed; a
     * nested `"rule"` object is used when present.
     */
    fun parseSingle(
        text: String,
        ed: Edition,
        planner: (IntArray) -> IntArray
    ): Pair<RuleData?, List<Issue>> {
        // "```json" is removed before "```" so a json fence leaves no stray "json"; for example
        // "```json\n{...}\n```" becomes "{...}".
        val cleaned = text.trim().removePrefix("```json").removePrefix("```")
            .removeSuffix("```").trim()
        // Text around the object is ignored: in "Here: {...} done" only the span between the first
        // { and the last } is parsed.
        val start = cleaned.indexOf('{')
        val end = cleaned.lastIndexOf('}')
        if (start < 0 || end <= start) return null to listOf(Issue(Code.NOT_JSON))
        val root = try { JsonParser.parseString(cleaned.substring(start, end + 1)) }
        catch (e: Exception) { return null to listOf(Issue(Code.NOT_JSON)) }
        if (!root.isJsonObject) return null to listOf(Issue(Code.NOT_JSON))
        val o = root.asJsonObject
        // An object of the form {"rule": {...}} is unwrapped; otherwise the object itself is the
        // rule.
        val ruleObj = if (o.has("rule") && o.get("rule").isJsonObject) o.get("rule") else o
        return validateRule(ruleObj, 0, ed, planner)
    }

    // endregion
    // region Validation

    private fun str(o: JsonObject, k: String): String? =
        o.get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    /**
     * A key that parses as a volume sequence is accepted before the edition check, so
     * triggerAvailable is not consulted for it; the bare VOLUME_SEQUENCE name without a sequence
     * is refused. A null return means the trigger is acceptable.
     */
    private fun triggerOk(key: String, ed: Edition): Code? {
        if (VolumeSequence.parse(key) != null) return null
        val g = GestureType.fromName(key) ?: return Code.BAD_TRIGGER
        if (g == GestureType.VOLUME_SEQUENCE) return Code.BAD_TRIGGER
        return if (ed.triggerAvailable(g)) null else Code.TRIGGER_UNAVAILABLE
    }

    /**
     * Collects every issue of the rule instead of stopping at the first, except when the element
     * is no object; all issues carry the rule index ri.
     */
    fun validateRule(
        el: JsonElement,
        ri: Int,
        ed: Edition,
        planner: (IntArray) -> IntArray
    ): Pair<RuleData?, List<Issue>> {
        val errs = ArrayList<Issue>()
        // Also passed as ::bad to validateAction, which supplies the action index.
        fun bad(c: Code, action: Int = -1, detail: String = "") { errs.add(Issue(c, ri, action, detail)) }

        if (!el.isJsonObject) {
            bad(Code.NOT_OBJECT)
            return null to errs
        }
        val o = el.asJsonObject

        // A missing or non-string name becomes "" and so gets BAD_NAME; the detail keeps only the
        // first 20 characters.
        val name = (str(o, "name") ?: "").trim()
        if (name.isEmpty() || name.length > MAX_NAME) bad(Code.BAD_NAME, detail = name.take(20))

        val trigger = (str(o, "trigger") ?: "").trim()
        triggerOk(trigger, ed)?.let { bad(it, detail = trigger) }

        // Absent config means defaults; a non-object or a Gson failure reports BAD_FIELD and also
        // falls back to defaults so the range check below still runs.
        val tcObj = o.get("triggerConfig")
        val tc: TriggerConfig = when {
            tcObj == null -> TriggerConfig()
            !tcObj.isJsonObject -> { bad(Code.BAD_FIELD, detail = "triggerConfig"); TriggerConfig() }
            else -> runCatching { gson.fromJson(tcObj, TriggerConfig::class.java) }
                .getOrElse { bad(Code.BAD_FIELD, detail = "triggerConfig"); TriggerConfig() }
        }
        // The detail names only the first field that fails, in checkTriggerConfig's order.
        checkTriggerConfig(tc)?.let { bad(Code.OUT_OF_RANGE, detail = it) }

        // A non-boolean enabled value is silently taken as true without an issue.
        val enabled = o.get("enabled")?.let {
            if (it.isJsonPrimitive && it.asJsonPrimitive.isBoolean) it.asBoolean else true
        } ?: true

        // Despite its name this holds the actions element; a missing or non-array value gives
        // BAD_ACTIONS, and more than MAX_ACTIONS entries skips checking each action.
        val acCount = o.get("actions")
        val actions = ArrayList<GestureAction>()
        if (acCount == null || !acCount.isJsonArray) {
            bad(Code.BAD_ACTIONS)
        } else {
            val acArr = acCount.asJsonArray
            if (acArr.size() > MAX_ACTIONS) {
                bad(Code.TOO_MANY_ACTIONS, detail = acArr.size().toString())
            } else {
                // Invalid actions are left out of the list, but each one has reported an issue, so
                // the rule is refused later anyway.
                for ((ai, ael) in acArr.withIndex()) {
                    val a = validateAction(ael, ai, ed, ::bad)
                    if (a != null) actions.add(a)
                }
            }
        }

        // The block structure is only checked when the rule has no other issues.
        if (errs.isEmpty()) {
            // Running the planner on a list with dropped actions would report indices that no
            // longer match the file, which is why it waits for an issue-free rule. plan[0] == 0
            // means valid; otherwise plan[1] is the action index and plan[0] the detail, so plan
            // [2, 7] gives BAD_STRUCTURE at action 7 with detail "2", and an empty plan gives
            // action -1 with detail "-1".
            val plan = planner(LogicEngine.kinds(actions))
            if (plan.isEmpty() || plan[0] != 0) {
                bad(Code.BAD_STRUCTURE,
                    if (1 <= plan.lastIndex) plan[1] else -1,
                    (if (plan.lastIndex >= 0) plan[0] else -1).toString())
            }
        }

        val vars = ArrayList<Variable>()
        // An absent key is fine; a non-array or more than MAX_VARS entries gives a single
        // BAD_VARIABLE. A non-object entry gets the name "" and fails the name check; an unknown
        // type falls back to TEXT.
        o.get("localVars")?.let { vel ->
            if (!vel.isJsonArray || vel.asJsonArray.size() > MAX_VARS) {
                bad(Code.BAD_VARIABLE)
            } else {
                for (v in vel.asJsonArray) {
                    val vo = if (v.isJsonObject) v.asJsonObject else null
                    val vn = vo?.let { str(it, "name") } ?: ""
                    val vt = vo?.let { str(it, "type") }
                        ?.let { n -> VarType.entries.firstOrNull { it.name == n } }
                        ?: VarType.TEXT
                    // Any primitive is read as text, so a number 5 becomes "5" and true becomes
                    // "true".
                    val vv = vo?.get("value")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
                    // The duplicate check runs against accepted variables only, so the first of
                    // two equal names is kept and the second reported.
                    if (!Variable.validName(vn) || vars.any { it.name == vn } || vv.length > MAX_TEXT) {
                        bad(Code.BAD_VARIABLE, detail = vn)
                    } else {
                        // A value that coerce cannot convert is stored as empty rather than
                        // reported.
                        vars.add(Variable(vn, vt, Variable.coerce(vt, vv) ?: ""))
                    }
                }
            }
        }

        // A non-object options value is ignored without an issue; each flag is true only for a
        // literal JSON true.
        val optO = o.get("options")?.takeIf { it.isJsonObject }?.asJsonObject
        val options = optO?.let {
            RuleOptions(
                allowShell = it.get("allowShell")
                    ?.takeIf { p -> p.isJsonPrimitive && p.asJsonPrimitive.isBoolean }
                    ?.asBoolean == true,
                allowAutoReply = it.get("allowAutoReply")
                    ?.takeIf { p -> p.isJsonPrimitive && p.asJsonPrimitive.isBoolean }
                    ?.asBoolean == true
            )
        } ?: RuleOptions()

        // Any issue discards the rule while still returning all issues.
        if (errs.isNotEmpty()) return null to errs
        return RuleData(name, trigger, tc, enabled, actions, vars, options) to errs
    }

    /** Returns the affected field on a range error. */
    private fun checkTriggerConfig(t: TriggerConfig): String? {
        fun inRange(v: Int?, r: IntRange) = v == null || v in r
        return when {
            !inRange(t.level, 0..100) -> "level"
            t.direction?.let { it !in setOf("BELOW", "ABOVE") } == true -> "direction"
            t.source?.let { it !in setOf("ANY", "WIRED", "WIRELESS") } == true -> "source"
            t.match?.let { it !in setOf("CONTAINS", "REGEX") } == true -> "match"
            t.time?.let { TimeMath.parseHm(it) == null } == true -> "time"
            !inRange(t.days, 0..127) -> "days"
            !inRange(t.minutes, 1..10080) -> "minutes"
            // Only the digit pattern is checked, so "9999-99-99" passes here.
            t.date?.let { !it.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$")) } == true -> "date"
            t.sun?.let { it !in setOf("SUNRISE", "SUNSET") } == true -> "sun"
            !inRange(t.offsetMin, -720..720) -> "offsetMin"
            t.lat?.let { it < -90.0 || it > 90.0 } == true -> "lat"
            t.lon?.let { it < -180.0 || it > 180.0 } == true -> "lon"
            !inRange(t.radiusM, 50..100000) -> "radiusM"
            // All free-text fields share one check and one detail name, "text".
            listOfNotNull(t.ssid, t.btAddress, t.btName, t.number, t.contactName,
                t.app, t.appLabel, t.text, t.placeName)
                .any { it.length > MAX_TEXT } -> "text"
            else -> null
        }
    }

    /**
     * An unknown or unavailable type returns at once with one issue; otherwise every field check
     * runs and records its failure through fail, and any failure drops the action.
     */
    private fun validateAction(
        el: JsonElement, ai: Int, ed: Edition,
        bad: (Code, Int, String) -> Unit
    ): GestureAction? {
        if (!el.isJsonObject) { bad(Code.BAD_FIELD, ai, "action"); return null }
        val o = el.asJsonObject
        val typeName = str(o, "type")
        val type = ActionType.fromName(typeName)
        if (type == null) { bad(Code.UNKNOWN_ACTION, ai, typeName ?: ""); return null }
        if (!ed.actionAvailable(type)) { bad(Code.ACTION_UNAVAILABLE, ai, type.name); return null }

        var failed = false
        fun fail(c: Code, d: String) { failed = true; bad(c, ai, d) }

        // For example 3.0 returns 3, while 2.5 or the string "3" report BAD_FIELD and return null.
        fun num(k: String): Long? {
            val e = o.get(k) ?: return null
            if (e.isJsonNull) return null
            // A wrong type or a fraction is reported; null only means the
            // field is absent.
            if (!e.isJsonPrimitive || !e.asJsonPrimitive.isNumber) {
                fail(Code.BAD_FIELD, k); return null
            }
            val d = e.asDouble
            if (d != floor(d)) { fail(Code.BAD_FIELD, k); return null }
            return d.toLong()
        }
        // Text fields must be strings within the length limit.
        for (k in listOf("param", "displayLabel", "mode", "target", "extra", "logic")) {
            val e = o.get(k) ?: continue
            if (e.isJsonNull) continue
            if (!(e.isJsonPrimitive && e.asJsonPrimitive.isString)) {
                fail(Code.BAD_FIELD, k); continue
            }
            if (e.asString.length > MAX_TEXT) fail(Code.TEXT_TOO_LONG, k)
        }
        // Both limits are inclusive; delayMs 6000 or a negative timeoutMs are out of range.
        num("delayMs")?.let { if (it !in 0L..5000L) fail(Code.OUT_OF_RANGE, "delayMs") }
        num("timeoutMs")?.let { if (it !in 0L..3_600_000L) fail(Code.OUT_OF_RANGE, "timeoutMs") }
        // Only types listed in valueRanges are limited, so for example SYS_BRIGHTNESS with value
        // 150 fails while unlisted types take any whole number.
        num("value")?.let { v ->
            valueRanges[type]?.let { r -> if (v !in r.first.toLong()..r.last.toLong()) fail(Code.OUT_OF_RANGE, "value") }
        }
        // Every entry is parsed as ConditionLogic, and each bad or non-primitive entry reports its
        // own BAD_LOGIC.
        o.get("groupLogic")?.let { ge ->
            if (ge.isJsonNull) return@let
            if (!ge.isJsonArray || ge.asJsonArray.size() > MAX_GROUPS) {
                fail(Code.BAD_LOGIC, "groupLogic"); return@let
            }
            for (p in ge.asJsonArray) {
                if (!p.isJsonPrimitive || ConditionLogic.parse(p.asString) == null) {
                    fail(Code.BAD_LOGIC, "groupLogic")
                }
            }
        }
        // Only a string logic value is parsed here; a non-string was already reported as BAD_FIELD
        // above.
        str(o, "logic")?.let { if (ConditionLogic.parse(it) == null) fail(Code.BAD_LOGIC, "logic") }

        // Up to 50 conditions; a null list is treated as absent.
        o.get("conditions")?.let { ce ->
            if (ce.isJsonNull) return@let
            if (!ce.isJsonArray || ce.asJsonArray.size() > 50) {
                fail(Code.BAD_FIELD, "conditions"); return@let
            }
            for (ceEl in ce.asJsonArray) {
                val co = if (ceEl.isJsonObject) ceEl.asJsonObject else null
                // UNSUPPORTED conditions are refused the same way as unknown type names.
                val ct = co?.let { ConditionType.fromName(str(it, "type")) }
                if (co == null || ct == null || ct == ConditionType.UNSUPPORTED) {
                    fail(Code.UNKNOWN_CONDITION, co?.let { str(it, "type") } ?: ""); continue
                }
                // A group that is no number counts as out of range.
                val grp = co.get("group")?.takeIf { it.isJsonPrimitive }
                    ?.let { runCatching { it.asInt }.getOrNull() ?: -1 } ?: 0
                if (grp !in 0..19) fail(Code.OUT_OF_RANGE, "group")
                if (ct == ConditionType.VARIABLE) {
                    // Only a numeric op is read; the detail shows the operator, or "" when it is
                    // missing.
                    val op = co.get("op")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt
                    if (CompareOp.of(op) == null) fail(Code.BAD_OPERATOR, op?.toString() ?: "")
                    if (str(co, "param").isNullOrBlank()) fail(Code.BAD_VARIABLE, "param")
                }
                if (ct == ConditionType.TIME_RANGE) {
                    // A null result from TimeMath.inRange at minute 0 is taken to mean the param
                    // is no readable time range.
                    if (TimeMath.inRange(0, str(co, "param")) == null) fail(Code.BAD_FIELD, "TIME_RANGE")
                }
                // Any primitive is measured as text, so numbers count too.
                for (k in listOf("param", "value")) {
                    val s = co.get(k)?.takeIf { it.isJsonPrimitive }?.asString
                    if (s != null && s.length > MAX_TEXT) fail(Code.TEXT_TOO_LONG, k)
                }
            }
        }

        // At most three buttons; their contents are not checked here.
        o.get("buttons")?.let { be ->
            if (!be.isJsonNull && (!be.isJsonArray || be.asJsonArray.size() > 3)) {
                fail(Code.OUT_OF_RANGE, "buttons")
            }
        }

        // Every variable action must name a valid variable in param.
        if (type == ActionType.VAR_SET || type == ActionType.VAR_INC || type == ActionType.VAR_DEC
            || type == ActionType.VAR_APPEND || type == ActionType.VAR_CLEAR) {
            if (!Variable.validName(str(o, "param") ?: "")) fail(Code.BAD_VARIABLE, str(o, "param") ?: "")
        }

        // Re-serializing the checked object and decoding it with Converters builds the
        // GestureAction the same way stored actions are built; firstOrNull gives null if the codec
        // yields no action.
        if (failed) return null
        // Field defaults come from the shared Converters codec.
        return conv.fromActionsJson("[" + gson.toJson(o) + "]").firstOrNull()
    }

    /**
     * Inclusive bounds for the value field, widened to Long for the comparison in validateAction.
     */
    private val valueRanges = mapOf(
        ActionType.LOGIC_REPEAT to 0..1000,
        ActionType.LOGIC_REPEAT_WHILE to 1..10000,
        ActionType.SYS_BRIGHTNESS to 0..100,
        ActionType.SOUND_VOLUME to 0..100,
        ActionType.UI_SWIPE to 50..5000,
        ActionType.NOTIF_SHOW to 1..99,
        ActionType.NOTIF_CLEAR to 0..99
    )

    // endregion
}

package com.privarix.app.util

import android.content.Context
import com.privarix.app.R
import com.privarix.app.core.FmdCore
import com.privarix.app.data.model.ConditionSpec
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.engine.MagicValues
import com.privarix.app.engine.Templates
import com.privarix.app.engine.TimeMath
import com.privarix.app.engine.VarScope
import com.privarix.app.engine.VariableStore
import java.util.TimeZone

/**
 * Reads the current truth of a [DeviceCondition] and reports the current value
 * as text shown to the user.
 *
 * Device-state reading is [DeviceStateMonitor]; [refresh] waits for a fresh
 * gravity sample when one is needed.
 */
class ConditionEvaluator(private val context: Context) {
    /** Variable scope for [ConditionType.VARIABLE] conditions; when null, or when
     *  the name is not in it, the global [VariableStore] is used. */
    var scope: VarScope? = null
    var trigger: Map<String, String> = emptyMap()

    fun start() = DeviceStateMonitor.ensureStarted(context)

    /** Sensors are process-wide in [DeviceStateMonitor]; nothing to release here. */
    fun stop() {
    }

    /** Foreground app as tracked by [DeviceStateMonitor]; null when unknown. */
    var foregroundPackage: String?
        get() = DeviceStateMonitor.foregroundPackage
        set(v) { DeviceStateMonitor.foregroundPackage = v }

    /** Start the monitor and, only when the conditions actually need one, wait
     *  for a fresh gravity sample. */
    suspend fun refresh(conditions: List<DeviceCondition>) {
        DeviceStateMonitor.ensureStarted(context)
        if (conditions.any { it.type.needsGravity }) DeviceStateMonitor.awaitFreshGravity()
    }

    /** True only when *every* condition is met against current state (empty → true). */
    fun allMatch(conditions: List<DeviceCondition>): Boolean =
        evaluate(ConditionSpec.allOf(conditions)).met

    // ---- Group-aware evaluation -----------------------------------------------

    /**
     * Evaluate a full [ConditionSpec] against current device state. Each condition
     * is read through [checkAll], then the whole tree is reduced by
     * [FmdCore.evalLogic]; unknown reads are passed on as unknown.
     */
    fun evaluate(spec: ConditionSpec): LogicEvaluation {
        // An empty spec is met, and every declared group reports true even though it holds no
        // conditions.
        if (spec.conditions.isEmpty()) return LogicEvaluation(
            spec, emptyList(), List(spec.groupLogic.size) { true }, met = true)
        val checks = checkAll(spec.conditions)
        // Per-condition result: 2 = unknown, 1 = met, 0 = not met.
        val ops = IntArray(checks.size) { if (checks[it].unknown) 2
                                           else if (checks[it].met) 1
                                           else 0 }
        val groups = IntArray(spec.conditions.size) { spec.conditions[it].group }
        // A group with no logic set is passed as -1, and so is a missing top-level logic.
        val groupLogic = IntArray(spec.groupLogic.size) { spec.groupLogic[it]?.code ?: -1 }
        val r = FmdCore.evalLogic(ops, groups, groupLogic, spec.top?.code ?: -1)
        // The result layout is r[0] for the whole spec, then r[1 + g] for group g.
        val groups2 = List(spec.groupLogic.size) { g -> r[1 + g] == 1 }
        return LogicEvaluation(spec, checks, groups2, met = r[0] == 1)
    }

    /** True when a single condition is met against current state. */
    fun matches(condition: DeviceCondition): Boolean = check(condition).met

    /** Read the current truth of one condition, returned as text. [ConditionCheck.current]
     *  is resolved against the current [Context]. */
    fun check(condition: DeviceCondition): ConditionCheck = checkAll(listOf(condition)).first()

    /** Batched read: Kotlin-side types are read here, the rest in one native call. */
    fun checkAll(conditions: List<DeviceCondition>): List<ConditionCheck> {
        if (conditions.isEmpty()) return emptyList()
        // Fast path: when every condition is device-side, one native call covers them all and its
        // results already line up with the input order.
        if (conditions.any { !it.type.kotlinSide } && conditions.none { it.type.kotlinSide })
            return checkDevice(conditions)

        val device = conditions.filter { !it.type.kotlinSide }
        val dev = if (device.isEmpty()) emptyList() else checkDevice(device)
        // The native results come back in the same order as the filtered device list, so di walks
        // them in step and the returned list keeps the caller's order.
        var di = 0
        return conditions.map {
            if (it.type.kotlinSide) checkKotlin(it) else dev[di++]
        }
    }

    // ---- Kotlin-side conditions (Charging / TimeRange / Variable) --------------

    /** Evaluate one of the Kotlin-side types. A failed or unknown read yields an
     *  unknown check, which blocks the run. */
    private fun checkKotlin(c: DeviceCondition): ConditionCheck {
        val base = conditionLabel(c)
        // The "not" wording applies only to a met or unmet result. An unknown read keeps the plain
        // label.
        val label = if (c.required) base else txt(R.string.cond_not, base)
        // For an optional condition the raw truth is inverted. For example, required = false with
        // r = 0 gives met = true.
        fun res(r: Int, cur: (Context) -> String): ConditionCheck =
            if (r == 2) ConditionCheck(c, base, false, txt(R.string.cond_unknown_blocked, cur), unknown = true)
            else ConditionCheck(c, label, (r == 1) == c.required, cur)
        return when (c.type) {
            ConditionType.CHARGING -> {
                val ch = MagicValues.charging(context)
                res(if (ch == null) 2 else if (ch) 1 else 0,
                    txt(when (ch) { true -> R.string.state_charging; false -> R.string.state_not_charging; null -> R.string.state_read_failed }))
            }
            ConditionType.TIME_RANGE -> {
                val now = System.currentTimeMillis()
                // Minute of day in the device's default time zone. A range that TimeMath cannot
                // read yields null, which becomes unknown.
                val m = TimeMath.minuteOfDay(now, TimeZone.getDefault())
                val inR = TimeMath.inRange(m, c.param)
                res(if (inR == null) 2 else if (inR) 1 else 0,
                    txt(R.string.cond_time_now, TimeMath.formatHm(m)))
            }
            ConditionType.VARIABLE -> {
                // Compare the live value of the key (or a `{template}`) to `value`
                // with the chosen operator. A missing value reads as unknown.
                val mvResolver = MagicValues.resolver(context, scope, trigger)
                val key = c.param.trim()
                // With no operator set, -1 is passed to the native comparison.
                val opk = c.op ?: -1
                // A key containing '{' is rendered as a template. Otherwise it is looked up in the
                // scope, then the global store, then the magic values.
                val lhs = if (key.contains('{')) Templates.render(key, mvResolver)
                          else (scope?.get(key) ?: VariableStore.get(key))?.value ?: MagicValues.get(context, key, trigger)
                // Operators 11 and 12 take a missing value as empty.
                val lh = when {
                    lhs != null -> lhs
                    opk == 11 || opk == 12 -> ""
                    else -> null
                }
                if (lh == null) res(2, txt(R.string.cond_var_missing, key))
                else {
                    // A null compare value renders as an empty template.
                    val rhs = Templates.render(c.value ?: "", mvResolver)
                    // The comparison uses the full value. Only the shown text is cut to 80
                    // characters.
                    res(FmdCore.compareValues(opk, lh, rhs), txt(R.string.cond_var_current, lh.take(80)))
                }
            }
            else -> res(2, txt(R.string.cond_unsupported_current))
        }
    }

    /**
     * Any snapshot value other than 1 or 0 reads as a failed read.
     */
    private fun tri(v: Int, yes: Int, no: Int): (Context) -> String =
        txt(when (v) { 1 -> yes; 0 -> no; else -> R.string.state_read_failed })

    private fun checkDevice(conditions: List<DeviceCondition>): List<ConditionCheck> {
        DeviceStateMonitor.ensureStarted(context)
        val snap = DeviceStateMonitor.snapshot()
        val fg = DeviceStateMonitor.foregroundPackage
        // `required` goes to the native side, so its results are already final and are not
        // inverted again in build.
        val results = FmdCore.evalConditions(
            IntArray(conditions.size) { conditions[it].type.code },
            BooleanArray(conditions.size) { conditions[it].required },
            IntArray(conditions.size) { i ->
                val pkg = conditions[i].param.trim()
                // The foreground match is precomputed as 1 or 0 only when an app is chosen and the
                // foreground app is known. Every other case passes -1.
                if (conditions[i].type == ConditionType.FOREGROUND_APP && pkg.isNotEmpty() && fg != null)
                    if (fg == pkg) 1 else 0 else -1
            },
            snap,
        )
        return conditions.mapIndexed { i, c -> build(c, results[i], snap, fg) }
    }

    private fun build(c: DeviceCondition, result: Int, snap: IntArray, fg: String?): ConditionCheck {
        val base = conditionLabel(c)
        val cur = currentText(c, snap, fg)
        // Result 2 means unknown. The check is reported as not met and flagged unknown, with the
        // plain label.
        return if (result == 2)
            // Blocked: never baked as "enabled". Surface the raw value + why.
            ConditionCheck(c, base, false, txt(R.string.cond_unknown_blocked, cur), unknown = true)
        else
            ConditionCheck(c, if (c.required) base else txt(R.string.cond_not, base),
                result == 1, cur)
    }

    /** The raw current value of a condition's sensor as text. */
    private fun currentText(c: DeviceCondition, snap: IntArray, fg: String?): (Context) -> String =
        when (c.type) {
            // snap[0] drives all three lock-screen types, so they show the same current text.
            ConditionType.SCREEN_LOCKED, ConditionType.SCREEN_UNLOCKED, ConditionType.KEYGUARD_DISMISSED ->
                tri(snap[0], R.string.state_screen_locked, R.string.state_screen_unlocked)
            ConditionType.KEYGUARD_SECURE ->
                tri(snap[1], R.string.state_secure_set, R.string.state_secure_none)
            ConditionType.DEVICE_LOCKED ->
                tri(snap[2], R.string.state_device_locked, R.string.state_device_unlocked)
            ConditionType.SCREEN_ON, ConditionType.SCREEN_OFF ->
                tri(snap[3], R.string.state_screen_on, R.string.state_screen_off)
            ConditionType.ORIENTATION_PORTRAIT, ConditionType.ORIENTATION_UPSIDE_DOWN,
            ConditionType.ORIENTATION_LANDSCAPE_LEFT, ConditionType.ORIENTATION_LANDSCAPE_RIGHT,
            ConditionType.ORIENTATION_LANDSCAPE, ConditionType.ORIENTATION_FLAT_FACE_UP,
            ConditionType.ORIENTATION_FLAT_FACE_DOWN -> {
                // Unknown posture: show the reason along with the raw gravity reading.
                val p = Posture.of(snap[5])
                // The gravity text is fetched when the text is resolved, not when the snapshot was
                // taken.
                if (p == Posture.UNKNOWN) { ctx -> L10n.str(ctx, R.string.posture_unknown_detail, DeviceStateMonitor.gravityText(ctx)) }
                else txt(p.labelRes)
            }
            ConditionType.FOLD_OPEN_FLAT, ConditionType.PHONE_OPEN, ConditionType.FOLD_CLOSED, ConditionType.PHONE_CLOSED,
            ConditionType.FOLD_HALF_OPEN -> {
                // Fold state comes from a fresh monitor reading rather than from snap.
                val r = DeviceStateMonitor.foldReading()
                txt(R.string.fold_current, txt(r.state.labelRes), r.source, r.detail)
            }
            ConditionType.FOREGROUND_APP ->
                if (c.param.isBlank()) txt(R.string.fg_none_selected)
                else if (fg == null) txt(R.string.fg_unknown)
                else txt(R.string.fg_current, fg)
            // Handled by checkKotlin (never reaches this builder).
            ConditionType.CHARGING, ConditionType.TIME_RANGE, ConditionType.VARIABLE,
            ConditionType.UNSUPPORTED -> txt(R.string.cond_unsupported_current)
        }
}

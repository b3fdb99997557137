/*
 * Builds localizable text for saved device conditions as functions from Context to String, so
 * strings are looked up only when a Context is supplied. A single condition is labelled from its
 * type, parameter and, for variables, its comparison operator, and is negated when it is not
 * required. The summary puts conditions into groups by group index, joins each group with that
 * group's logic joiner, and joins the groups with the top-level logic. The logic description
 * reports only how the groups combine.
 */
package com.privarix.app.util

import android.content.Context
import com.privarix.app.R
import com.privarix.app.data.model.CompareOp
import com.privarix.app.data.model.ConditionLogic
import com.privarix.app.data.model.ConditionSpec
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.DeviceCondition

/** Human-readable label (localized at render time). */
fun conditionLabel(cond: DeviceCondition): (Context) -> String =
    if (cond.type == ConditionType.FOREGROUND_APP && cond.param.isNotBlank()) {
        txt(R.string.label_with_value, txt(cond.type.labelRes), cond.param)
    } else if (cond.type == ConditionType.VARIABLE) {
        { c: Context ->
            val op = CompareOp.of(cond.op)
            // If CompareOp.of does not recognise the stored operator code, the label uses
            // op_unknown and then takes the with-value format below.
            val opText = L10n.str(c, op?.labelRes ?: R.string.op_unknown)
            // Operators that need no value leave out cond.value entirely. Otherwise a null value
            // is shown as an empty string.
            if (op != null && !op.needsValue) {
                L10n.str(c, R.string.cond_var_label_novalue, cond.param, opText)
            } else {
                L10n.str(c, R.string.cond_var_label, cond.param, opText, cond.value ?: "")
            }
        }
    } else if (cond.type == ConditionType.TIME_RANGE) {
        txt(R.string.label_with_value, txt(cond.type.labelRes), cond.param)
    } else {
        txt(cond.type.labelRes)
    }

fun logicLabel(l: ConditionLogic?): (Context) -> String = txt(l?.labelRes ?: R.string.logic_unknown)

/** How the saved conditions combine (readable AND/OR description). With more than one
 *  used group, describes the top-level logic and the number of groups. */
fun logicDescription(spec: ConditionSpec): (Context) -> String {
    // A group counts only if some condition refers to its index. For example, with three group
    // logics and conditions only in groups 0 and 2, used is [0, 2].
    val used = spec.groupLogic.indices.filter { g -> spec.conditions.any { it.group == g } }
    return if (used.size <= 1) {
        // With no used group this falls back to group 0. If groupLogic is empty, getOrNull yields
        // null and the text is logic_unknown.
        logicLabel(spec.groupLogic.getOrNull(used.firstOrNull() ?: 0))
    } else {
        txt(
            R.string.logic_between_groups_desc,
            logicLabel(spec.top),
            used.size,
        )
    }
}

private fun conditionText(c: DeviceCondition): (Context) -> String =
    if (c.required) {
        conditionLabel(c)
    } else {
        txt(R.string.cond_not, conditionLabel(c))
    }

/** Pretty, human-readable textual form of the spec. Optional [checks] (aligned to
 *  [ConditionSpec.conditions]) mark each item as met, not met or uncheckable. */
fun conditionSummary(spec: ConditionSpec, checks: List<ConditionCheck>? = null): (Context) -> String = { ctx ->
    val c = L10n.ctx(ctx)

    /** Joiner between conditions; unknown logic falls back to a generic joiner. */
    fun joiner(l: ConditionLogic?): String = c.getString(l?.joinerRes ?: R.string.logic_joiner_unknown)

    fun mark(i: Int): String {
        // checks is matched to conditions by index. A shorter or missing checks list leaves the
        // later items unmarked.
        val base = conditionText(spec.conditions[i]).invoke(c)
        val ch = checks?.getOrNull(i)
        return when {
            ch == null -> base
            // unknown is tested before met, so an uncheckable item never shows as met.
            ch.unknown -> c.getString(R.string.mark_unknown, base)
            ch.met -> c.getString(R.string.mark_met, base)
            else -> c.getString(R.string.mark_not_met, base)
        }
    }
    val groups =
        spec.groupLogic.indices.mapNotNull { g ->
            val parts = spec.conditions.indices.filter { spec.conditions[it].group == g }
            if (parts.isEmpty()) {
                null
            } else {
                // Groups with no conditions return null and are dropped, so they add no joiner
                // between groups.
                parts.joinToString(joiner(spec.groupLogic[g])) { mark(it) }
            }
        }
    when {
        // Conditions whose group index lies outside groupLogic are never listed, so only those
        // conditions still produce no_conditions.
        groups.isEmpty() -> c.getString(R.string.no_conditions)
        // A single group is not wrapped with logic_group_wrap.
        groups.size == 1 -> groups[0]
        else -> groups.joinToString(joiner(spec.top)) { c.getString(R.string.logic_group_wrap, it) }
    }
}

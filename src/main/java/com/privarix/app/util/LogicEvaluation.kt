package com.privarix.app.util

import com.privarix.app.data.model.ConditionSpec
import com.privarix.app.data.model.DeviceCondition

/**
 * Result of evaluating a condition spec.
 * [groupMet] holds whether each logic group was met.
 */
data class LogicEvaluation(
    val spec: ConditionSpec,
    val checks: List<ConditionCheck>,   // parallel to spec.conditions
    val groupMet: List<Boolean>,
    val met: Boolean
) {
    /** The checks that were not met. */
    val failed: List<ConditionCheck> get() = checks.filter { !it.met }

    /** True if the spec declares any conditions in the given group. */
    fun groupHasConditions(group: Int): Boolean =
        spec.conditions.any { it.group == group }

    /** The checks belonging to a specific group, in spec order. */
    fun checksOfGroup(group: Int): List<ConditionCheck> =
        checks.filterIndexed { i, _ -> spec.conditions[i].group == group }
}

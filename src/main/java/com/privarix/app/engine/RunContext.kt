package com.privarix.app.engine

import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.data.model.RuleOptions

/**
 * Per-run context handed to the interpreter.
 *
 * @param ruleId the running rule.
 * @param ruleName the running rule's name.
 * @param options flags of the running rule.
 * @param scope the rule's variable scope.
 * @param trigger the trigger's input values; empty by default.
 * @param depth nesting depth of this run; 0 by default.
 * @param legacyConditions device conditions of the rule; empty by default.
 */
class RunContext(
    val ruleId: Long,
    val ruleName: String,
    val options: RuleOptions,
    val scope: VarScope,
    val trigger: Map<String, String> = emptyMap(),
    val depth: Int = 0,
    val legacyConditions: List<DeviceCondition> = emptyList(),
)

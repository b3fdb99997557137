/*
 * Pairs a button label with a rule id and rule name, all defaulting to empty or zero.
 */
package com.privarix.app.data.model

data class NotifButton(
    val label: String = "",
    val ruleId: Long = 0L,
    val ruleName: String = ""
)

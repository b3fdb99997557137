package com.privarix.app.data.model

/**
 * createdAt is read at construction unless given; copy() keeps the existing value.
 */
data class Rule(
    val id: Long = 0,
    val name: String,
    val gestureType: String,
    val actionsJson: String = "[]",
    val conditionsJson: String = "[]",
    val enabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    // триггер правила в JSON
    val triggerJson: String = "",
    // локальные переменные правила в JSON
    val localVarsJson: String = "[]",
    // RuleOptions в JSON: allowShell / allowAutoReply
    val optionsJson: String = "{}"
)

package com.privarix.app.ui.home

/** 规则摘要：触发器、动作与条件 */
data class RuleSummary(
    val trigger: String,
    val actions: List<String>,
    val constraints: List<String>
)

package com.privarix.app.data.model

/**
 * Per-rule флаги. Все по умолчанию false.
 */
data class RuleOptions(
    /** Разрешить выполнение shell-команд. */
    val allowShell: Boolean = false,
    /** Разрешить автоответы. */
    val allowAutoReply: Boolean = false
)

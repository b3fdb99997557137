package com.privarix.app.util

/**
 * Result of one action: whether it worked, the text shown for it, and the named outputs it hands to
 * the run scope (ActionExecutor writes them as variables).
 */
data class ActionOutcome(val ok: Boolean, val message: String, val outputs: Map<String, String> = emptyMap())

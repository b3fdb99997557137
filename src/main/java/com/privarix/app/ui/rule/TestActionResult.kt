package com.privarix.app.ui.rule

/** 「试运行」动作的执行结果。 */
internal data class TestActionResult(val ok: Boolean, val message: String, val skippedConditions: Int, val actionIndex: Int = -1)

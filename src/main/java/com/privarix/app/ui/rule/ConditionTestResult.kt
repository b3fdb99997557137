package com.privarix.app.ui.rule

import android.content.Context
import com.privarix.app.util.LogicEvaluation

/**
 * Результат проверки условия в редакторе логики: [eval] и [outcome], строящий подпись
 * исхода по Context.
 */
private data class ConditionTestResult(val eval: LogicEvaluation, val outcome: (Context) -> String)

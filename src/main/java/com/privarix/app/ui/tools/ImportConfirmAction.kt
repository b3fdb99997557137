/*
 * Applies a parsed import on confirm by clearing the staged state at once, then saving the rules
 * in a coroutine under the conflict policy and posting the report counts.
 */
package com.privarix.app.ui.tools

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.engine.RuleIO
import com.privarix.app.engine.RuleJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * On confirm, apply the staged result with the chosen [conflict] policy via [RuleIO.save],
 * then report added/replaced/skipped/rejected.
 */
internal class ImportConfirmAction(
    private val res: RuleJson.Result,
    private val scope: CoroutineScope,
    private val pending: MutableState<RuleJson.Result?>,
    private val app: PrivaRixApp,
    private val ctx: Context,
    private val conflict: MutableState<RuleIO.Conflict>,
    private val message: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val r = res
        // Cleared before the launch, so pending is already null while the save is still running.
        pending.value = null
        scope.launch {
            // conflict.value is read inside the coroutine, not at confirm time.
            val rep = RuleIO.save(app, r.rules, conflict.value, r)
            message.value = ctx.getString(
                R.string.import_done,
                rep.added, rep.replaced, rep.skipped, rep.rejected
            )
        }
    }
}

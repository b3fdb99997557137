/*
 * Saves one generated rule inside a coroutine, then shows a status message naming it. It then
 * passes the id of the newest stored rule to the caller's open callback.
 */
package com.privarix.app.ai

import android.content.Context

import androidx.compose.runtime.MutableState

import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.engine.RuleIO
import com.privarix.app.engine.RuleJson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Action that saves the rule, then opens the rule with the highest id. */
private class OpenSavedRule(
    private val scope: CoroutineScope,
    private val app: PrivaRixApp,
    private val r: RuleJson.RuleData,
    private val ctx: Context,
    private val statusState: MutableState<String?>,
    private val onOpenRule: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Passes RENAME as the conflict mode for a name clash.
            RuleIO.save(
                app = app,
                rules = listOf(r),
                conflict = RuleIO.Conflict.RENAME,
            )
            statusState.value = ctx.getString(R.string.ai_saved_rule, r.name)
            // Takes the largest id among all stored rules as the saved one; if the repository is
            // empty, nothing is opened.
            val saved = app.ruleRepository.getAll().maxByOrNull { it.id }
            if (saved != null) onOpenRule(saved.id)
        }
    }
}

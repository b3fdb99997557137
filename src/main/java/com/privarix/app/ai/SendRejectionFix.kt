/*
 * Builds a follow-up prompt from the validator's rejection issues and sends it through the shared
 * send routine. It reuses the chat's history, busy, status, rule, issue and input states.
 */
package com.privarix.app.ai

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.privarix.app.engine.RuleJson

import kotlinx.coroutines.CoroutineScope

/** Action for re-sending with issue details. */
private class SendRejectionFix(
    private val ctx: Context,
    private val history: SnapshotStateList<AiClient.Msg>,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val statusState: MutableState<String?>,
    private val settings: AiSettings,
    private val ruleState: MutableState<RuleJson.RuleData?>,
    private val issuesState: MutableState<List<RuleJson.Issue>>,
    private val inputState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Keeps only the first 20 issues. IssueLabel turns each into "code rule=… action=…
        // detail", and the results are joined by "; ", so an empty issue list gives an empty
        // detail.
        val detail = issuesState.value.take(20).joinToString("; ", transform = IssueLabel)
        send(
            ctx = ctx,
            history = history,
            scope = scope,
            busy = busyState,
            status = statusState,
            store = settings,
            rule = ruleState,
            issues = issuesState,
            input = inputState,
            userText = "The JSON was rejected by the validator: $detail. Return a corrected JSON object only.",
        )
    }
}

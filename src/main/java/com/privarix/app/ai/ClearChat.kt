/*
 * Resets the shared Compose state of the AI chat in one call: the rule becomes null, the issues
 * and history are emptied, and the status text is cleared.
 */
package com.privarix.app.ai

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.privarix.app.engine.RuleJson

/** Action for clearing chat history and resetting state. */
private class ClearChat(
    private val history: SnapshotStateList<AiClient.Msg>,
    private val ruleState: MutableState<RuleJson.RuleData?>,
    private val issuesState: MutableState<List<RuleJson.Issue>>,
    private val statusState: MutableState<String?>,
) : () -> Unit {
    /**
     * Calling this again on already-empty state leaves everything unchanged.
     */
    override fun invoke() {
        ruleState.value = null
        issuesState.value = emptyList()
        history.clear()
        statusState.value = null
    }
}

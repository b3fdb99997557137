package com.privarix.app.interop

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.privarix.app.PrivaRixApp
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.engine.RuleRunner
import com.privarix.app.util.ActionExecutor
import com.privarix.app.util.RuleDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives intents from external readers: toggles live / voice chat, or runs
 * a rule found by id or name.
 *
 * Result codes: 1 dispatched, 2 action unavailable, 4 no rule, 5 failed.
 */
class ReaderInteropReceiver : BroadcastReceiver() {

    override fun onReceive(c: Context, i: Intent) {
        // Toggle intents run a single action.
        if (i.action == "com.privarix.app.action.TOGGLE_LIVE")       { toggleLive(c); return }
        if (i.action == "com.privarix.app.action.TOGGLE_VOICE_CHAT") { toggleLive(c, ActionType.VOICE_CHAT_TOGGLE); return }
        if (i.action != "com.privarix.app.action.RUN_RULE") return

        val app = c.applicationContext as? PrivaRixApp ?: return
        // rule_id may come as a positive long or as a string.
        val idParam = i.getLongExtra("rule_id", 0L).let { if (it > 0) it.toString() else i.getStringExtra("rule_id") ?: "" }
        val nameParam = i.getStringExtra("rule_name") ?: ""
        // goAsync keeps the receiver alive while the coroutine runs.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val rule = RuleRunner.findRule(app, idParam, nameParam)
                if (rule == null) { pending.resultCode = 4; return@launch }
                RuleDispatcher.runRuleById(
                    app, rule.id,
                    mapOf("trigger" to "SCREEN_READER"), false
                )
                pending.resultCode = 1
            } catch (e: Exception) {
                Log.w("FMD.ReaderLink", "run rule", e)
                pending.resultCode = 5
            } finally { pending.finish() }
        }
    }

    /** Runs a single action of [type] and reports its outcome to the sender. */
    private fun toggleLive(c: Context, type: ActionType = ActionType.LIVE_TOGGLE) {
        val pending = goAsync()
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Run the action directly so its outcome goes back to the sender.
                val report = ActionExecutor(c.applicationContext).runAction(GestureAction(type))
                pending.resultCode = when {
                    !type.available -> 2
                    report.ok -> 1
                    else -> 5
                }
                pending.setResultData(report.message)
            } catch (e: Exception) {
                Log.w("FMD.ReaderLink", "live", e)
                pending.resultCode = 5
            } finally {
                pending.finish()
            }
        }
    }
}

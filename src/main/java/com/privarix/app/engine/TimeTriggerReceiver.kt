package com.privarix.app.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privarix.app.PrivaRixApp
import com.privarix.app.util.RuleDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Receives the exact alarm [TimeScheduler] armed for a time rule: runs the rule and arms its
 *  next firing. */
class TimeTriggerReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action != TimeScheduler.ACTION_FIRE) return
        val ruleId = i.getLongExtra(TimeScheduler.EXTRA_ID, 0L)
        if (ruleId == 0L) return
        val app = c.applicationContext as? PrivaRixApp ?: return
        // goAsync keeps the broadcast alive until the rule is loaded and the next alarm is set.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val rule = app.ruleRepository.getById(ruleId) ?: return@launch
                RuleDispatcher.runRuleById(app, ruleId, mapOf("trigger" to rule.gestureType))
                // A disabled or no longer timed rule gets its alarm cleared here.
                TimeScheduler.scheduleRule(app, rule, app.ruleRepository.parseTrigger(rule))
            } finally { pending.finish() }
        }
    }
}

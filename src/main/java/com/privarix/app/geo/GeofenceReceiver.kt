/*
 * Runs a stored rule when a proximity alert broadcast reports the device crossing a zone boundary.
 * The rule is reloaded off the main thread and fires only if its gesture type matches the reported
 * direction, enter or exit.
 */
package com.privarix.app.geo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privarix.app.PrivaRixApp
import com.privarix.app.data.model.GestureType
import com.privarix.app.util.RuleDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Handles proximity alerts (geofences): runs the rule when the
 *  phone enters/exits the target zone. */
class GeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action != Geofences.ACTION) return
        val ruleId = i.getLongExtra("rule_id", 0L)
        val entering = i.getBooleanExtra("entering", false)
        // A missing "entering" extra or a rule id of 0 means the broadcast carries no usable
        // event, so it is ignored.
        if (!i.hasExtra("entering") || ruleId == 0L) return
        val app = c.applicationContext as? PrivaRixApp ?: return
        // goAsync keeps the broadcast alive while the coroutine runs, and the finally block
        // releases it even when the rule no longer exists.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val rule = app.ruleRepository.getById(ruleId) ?: return@launch
                val t = GestureType.fromName(rule.gestureType)
                if ((t == GestureType.GEOFENCE_ENTER && entering) ||
                    (t == GestureType.GEOFENCE_EXIT && !entering)
                ) RuleDispatcher.runRuleById(app, ruleId, mapOf("trigger" to rule.gestureType))
            } finally { pending.finish() }
        }
    }
}

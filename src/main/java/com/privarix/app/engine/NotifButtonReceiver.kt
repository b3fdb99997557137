/*
 * Handles taps on notification buttons: the intent's rule id or rule name selects a rule, which
 * RuleDispatcher then runs on an IO coroutine with trigger NOTIF_BUTTON.
 */
package com.privarix.app.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privarix.app.PrivaRixApp
import com.privarix.app.util.RuleDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Aksiyonlu bildirim butonu tetikleri bu receiver'da çalışır — bağlı kural
 * id ya da adla bulunup koşturulur.
 */
class NotifButtonReceiver : BroadcastReceiver() {
  override fun onReceive(c: Context, i: Intent) {
    // Yalnızca bilinen action'ı dinle.
    if (i.action != "com.privarix.app.NOTIF_BUTTON") return
    val ruleId = i.getLongExtra("rule_id", 0L)
    val ruleName = i.getStringExtra("rule_name") ?: ""
    val app = c.applicationContext as? PrivaRixApp ?: return
    CoroutineScope(Dispatchers.IO).launch {
      // A missing or non-positive id is passed as an empty string, so a default of 0 becomes "";
      // if findRule returns null, nothing runs.
      val rule = RuleRunner.findRule(app, if (ruleId > 0) ruleId.toString() else "", ruleName)
          ?: return@launch
      RuleDispatcher.runRuleById(app, rule.id, mapOf("trigger" to "NOTIF_BUTTON"),
          false)
    }
  }
}

package com.privarix.app.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privarix.app.data.model.GestureType
import com.privarix.app.util.RuleDispatcher

/**
 * Açılışta (BOOT_COMPLETED / LOCKED_BOOT_COMPLETED) ve paket güncellenince
 * (MY_PACKAGE_REPLACED) zamanlanmış alarmları yeniden kurar; BOOT_COMPLETED'da
 * ayrıca SYS_BOOT tetikler.
 */
class BootReceiver : BroadcastReceiver() {
  override fun onReceive(c: Context, i: Intent) {
    val action = i.action
    // Every other action leaves the alarms and the SYS_BOOT rules untouched.
    if (action != Intent.ACTION_BOOT_COMPLETED &&
        action != Intent.ACTION_LOCKED_BOOT_COMPLETED &&
        action != Intent.ACTION_MY_PACKAGE_REPLACED) return

    // Alarms do not survive a reboot or an app update, so all three actions rebuild them, the
    // scheduled tasks' alarms included.
    TimeScheduler.rescheduleAll(c)
    com.privarix.app.sched.Scheduler.rearmAll(c)

    // SYS_BOOT yalnızca BOOT_COMPLETED'da tetiklenir.
    if (action == Intent.ACTION_BOOT_COMPLETED) {
      RuleDispatcher.dispatchSystem(
        c,
        GestureType.SYS_BOOT,
        emptyMap()
      )
    }
  }
}

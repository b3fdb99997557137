package com.privarix.app.sched

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 闹钟到点：按 [Scheduler.EXTRA_ID]/[Scheduler.EXTRA_AT] 执行该任务。 */
class SchedFireReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action != Scheduler.ACTION_FIRE) return
        val id = i.getIntExtra(Scheduler.EXTRA_ID, -1)
        if (id < 0) return
        SchedRunner.fireFromTimer(c.applicationContext, id, i.getLongExtra(Scheduler.EXTRA_AT, 0L))
    }
}

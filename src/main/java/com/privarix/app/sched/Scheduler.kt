/*
 * Stores tasks and arms a wake-up alarm for each one through AlarmManager, using one PendingIntent
 * per task id that targets SchedFireReceiver. A task due within SHORT_MS also gets an in-app timer
 * that calls SchedRunner.fireFromTimer. add() stores and then arms a task. cancel() undoes the
 * alarm, both kinds of timer and the stored entry. rearmAll() rebuilds everything from the store.
 * Timers posted on the main handler carry an interned "sched<id>" token, so cancel can remove them
 * by task id.
 */
package com.privarix.app.sched

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.privarix.app.service.GestureAccessibilityService
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * 排期核心。
 *
 * 唤醒用 AlarmManager；排期时刻在 [SHORT_MS] 之内时，另外挂一个应用内计时器
 * （主线程 [Handler.postAtTime] 或 [SchedService]）赶在精确时刻触发。
 */
object Scheduler {
    /**
     * The main-thread handler shared by armShort and cancel; its pending timers live only as long
     * as the process.
     */
    private val main = Handler(Looper.getMainLooper())
    /** alarm 触发意图的广播动作（接收器据此取 [SchedTask.id] 跑任务） */
    const val ACTION_FIRE = "com.privarix.app.SCHED_FIRE"
    const val EXTRA_ID = "sched_id"
    const val EXTRA_AT = "sched_at"
    /**
     * 排期时刻距现在 ≤ 此值时，在 alarm 之外再用应用内计时器在精确时刻触发。
     */
    const val SHORT_MS = 70_000L

    /** 精确闹钟可用性（S 起需用户授予）。不可用时退化为非精确闹钟。 */
    fun canExact(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            c.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()

    /** 为任务构造触发意图：同 id 的意图会被更新。 */
    private fun pendingFor(c: Context, t: SchedTask, create: Boolean): PendingIntent? =
        PendingIntent.getBroadcast(
            c, t.id, Intent(c, SchedFireReceiver::class.java).setAction(ACTION_FIRE)
                .putExtra(EXTRA_ID, t.id).putExtra(EXTRA_AT, t.atMillis),
            (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or
                PendingIntent.FLAG_IMMUTABLE
        )

    /** 登记并排上闹钟；返回入库的任务。 */
    fun add(c: Context, t: SchedTask): SchedTask {
        SchedStore.put(c, t)
        arm(c, t)
        return t
    }

    fun arm(c: Context, t: SchedTask) {
        val am = c.getSystemService(AlarmManager::class.java)!!
        // The request code is the task id, so arming the same id again updates the existing intent
        // and replaces the earlier alarm.
        val pi = pendingFor(c, t, create = true) ?: return
        try {
            if (canExact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t.atMillis, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t.atMillis, pi)
        } catch (_: SecurityException) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t.atMillis, pi)
        }
        // For example, a task 45 s ahead gives due 45000, which is within 0..70000, so it also
        // gets a timer. A task 2 min ahead gets only the alarm. A past time gives a negative due
        // and no timer.
        val due = t.atMillis - System.currentTimeMillis()
        if (due in 0..SHORT_MS) armShort(c, t, due)
    }

    /**
     * 精确时刻计时：余程 ≤ [SHORT_MS] 时启动（与上方 alarm 并存，不取代它）。
     * 无障碍服务在线时用主线程 [Handler.postAtTime]；否则启动 [SchedService] 计时。
     */
    private fun armShort(c: Context, t: SchedTask, due: Long) {
        val app = c.applicationContext
        if (GestureAccessibilityService.instance != null) {
            // postAtTime counts in uptime, so the remaining delay is added to uptimeMillis. The
            // token is interned so that cancel passes the very same string object, because Handler
            // matches tokens by reference.
            main.postAtTime({ SchedRunner.fireFromTimer(app, t.id, t.atMillis) }, "sched${t.id}".intern(),
                SystemClock.uptimeMillis() + due)
        } else try {
            // Without the accessibility service, a foreground SchedService does the timing; it
            // receives the id, the due time and the remaining milliseconds as "left".
            androidx.core.content.ContextCompat.startForegroundService(app,
                Intent(app, SchedService::class.java)
                    .setAction("com.privarix.app.SCHED_TIMER")
                    .putExtra(EXTRA_ID, t.id).putExtra(EXTRA_AT, t.atMillis)
                    .putExtra("left", due))
        } catch (_: Exception) {
            // 服务启动失败：退回主线程计时
            main.postAtTime({ SchedRunner.fireFromTimer(app, t.id, t.atMillis) }, "sched${t.id}".intern(),
                SystemClock.uptimeMillis() + due)
        }
    }

    fun cancel(c: Context, t: SchedTask) {
        pendingFor(c, t, create = false)?.let {
            // FLAG_NO_CREATE returns null when no intent exists for this id, in which case the
            // alarm step is skipped. Otherwise both the alarm and the intent itself are cancelled.
            c.getSystemService(AlarmManager::class.java)!!.cancel(it); it.cancel()
        }
        main.removeCallbacksAndMessages("sched${t.id}".intern())
        SchedService.cancelTimer(t.id)
        SchedStore.remove(c, t.id)
    }

    /** 下一日同时刻（默认按系统时区判定），返回改期后的任务。 */
    fun nextDaily(t: SchedTask, nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): SchedTask {
        // hour must be 0–23, because withHour throws for any other value.
        val now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowMs), zone)
        var next = now.withHour(t.hour).withMinute(t.minute).withSecond(0).withNano(0)
        // For example, at 08:30 with 07:00 set, today's 07:00 is not after now, so it moves to
        // tomorrow at 07:00. At exactly 07:00:00 it also moves to tomorrow.
        if (!next.isAfter(now)) next = next.plusDays(1)
        return t.copy(atMillis = next.toInstant().toEpochMilli())
    }

    /**
     * 把登记的任务全部重排（AlarmManager 不跨重启保留闹钟）。未到期的重新排上；
     * 每日任务顺延到下一日；过期不到 10 分钟且未触发过的单次任务立即补触发；其余丢弃。
     */
    fun rearmAll(c: Context) {
        val now = System.currentTimeMillis()
        for (t in SchedStore.all(c)) {
            when {
                t.atMillis > now -> arm(c, t)
                // The moved copy keeps its id and goes through add, so it is stored again and
                // armed for the next day.
                t.daily -> add(c, nextDaily(t, now))
                // For example, a task 9 minutes late whose firedAt differs from atMillis fires
                // now. One already fired for that time is removed, and one 11 minutes late falls
                // through to the last branch and is dropped.
                now - t.atMillis < 10 * 60_000 ->
                    // 已过期但在 10 分钟内：这一时刻尚未触发过才补触发
                    if (t.firedAt != t.atMillis)
                        SchedRunner.fireFromTimer(c.applicationContext, t.id, t.atMillis)
                    else SchedStore.remove(c, t.id)
                else -> SchedStore.remove(c, t.id) // 过期的单次任务：丢弃
            }
        }
    }
}

package com.privarix.app.sched

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.privarix.app.R

/**
 * 无障碍服务不在线时的短计时前台服务（[Scheduler.SHORT_MS] 以内）：到点执行任务，没有计时了就退出。
 */
class SchedService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getIntExtra(Scheduler.EXTRA_ID, -1) ?: -1
        val at = intent?.getLongExtra(Scheduler.EXTRA_AT, 0L) ?: 0L
        val t = SchedStore.all(this).firstOrNull { it.id == id }
        // Foreground first: a service started with startForegroundService must call it in time.
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.fmd_sched_channel),
            NotificationManager.IMPORTANCE_LOW))
        val n = NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.fmd_sched_title))
            .setContentText(getString(R.string.fmd_sched_running,
                t?.let { SchedSay.describe(it, { r, a -> getString(r, *a) }, System.currentTimeMillis()) } ?: ""))
            .setOngoing(true).build()
        if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
        else startForeground(NOTIF_ID, n)
        instance = this
        if (t == null || intent?.action != ACTION) { stopIfIdle(); return START_NOT_STICKY }
        val left = intent.getLongExtra("left", 0L).coerceAtLeast(0L)
        val app = applicationContext
        val r = Runnable { timers.remove(id); SchedRunner.fireFromTimer(app, id, at); stopIfIdle() }
        timers.put(id, r)?.let { main.removeCallbacks(it) }
        main.postDelayed(r, left)
        return START_NOT_STICKY
    }

    /** Short services get a time limit from the system; whatever is left falls back to the alarm. */
    override fun onTimeout(startId: Int) { cancelAll(); stopSelf() }

    override fun onDestroy() {
        cancelAll()
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        const val ACTION = "com.privarix.app.SCHED_TIMER"
        private const val CHANNEL = "fmd_sched"
        private const val NOTIF_ID = 7401
        private val main = Handler(Looper.getMainLooper())
        private val timers = HashMap<Int, Runnable>()
        @Volatile private var instance: SchedService? = null

        /** 取消 [id] 的计时（任务被取消或已由闹钟执行）。 */
        fun cancelTimer(id: Int) {
            main.post {
                timers.remove(id)?.let { main.removeCallbacks(it) }
                stopIfIdle()
            }
        }

        private fun cancelAll() { timers.values.forEach { main.removeCallbacks(it) }; timers.clear() }

        private fun stopIfIdle() { if (timers.isEmpty()) instance?.stopSelf() }
    }
}

package com.privarix.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.privarix.app.MainActivity
import com.privarix.app.R
import com.privarix.app.edition.Edition
import com.privarix.app.engine.SystemTriggers
import com.privarix.app.input.KeyInputHub
import com.privarix.app.util.ConditionEvaluator
import com.privarix.app.util.L10n

/**
 * Foreground service.
 *
 * Keeps the app alive in the background and displays a persistent notification
 * so the user knows listening is active. It also sets up KeyInputHub, owns a
 * ConditionEvaluator and starts the system triggers.
 */
class GestureForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        createChannel()
        // A service started with startForegroundService must call startForeground soon, or the
        // system stops the app. So it is the first step after the channel exists.
        startForeground(NOTIF_ID, buildNotification())
        // Key and condition detection also run here.
        KeyInputHub.init(this)
        evaluator = ConditionEvaluator(this).also { it.start() }

        Edition.onForegroundCreate(this)

        SystemTriggers.start(this)
    }

    override fun onDestroy() {
        // The flag is cleared first, so readers see the service as stopped while teardown runs.
        isRunning = false
        Edition.onForegroundDestroy()
        SystemTriggers.stop()
        evaluator?.stop()
        evaluator = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Re-post the channel and notification on every start.
        createChannel()
        // Repeating the same NOTIF_ID replaces the existing notification instead of adding a
        // second one. Re-creating an existing channel only updates its name and description.
        startForeground(NOTIF_ID, buildNotification())
        Edition.onForegroundStartCommand()
        // START_STICKY makes the system recreate the service after it is killed, possibly with a
        // null intent. That is fine because intent is unused.
        return START_STICKY
    }

    private fun createChannel() {
        val c = L10n.ctx(this)
        // IMPORTANCE_LOW shows the notification with no sound.
        val channel = NotificationChannel(
            CHANNEL_ID, c.getString(R.string.fg_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = c.getString(R.string.fg_channel_desc)
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        // FLAG_IMMUTABLE is required when targeting API 31+. With request code 0 every build
        // reuses one PendingIntent.
        val pi = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val c = L10n.ctx(this)
        val bodyTxt = c.getString(R.string.fg_notification_text)
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(c.getString(R.string.fg_notification_title))
            .setContentText(bodyTxt)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bodyTxt))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pi)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
        // Let the edition add its own parts to the notification.
        Edition.decorateNotification(this, c, builder)
        return builder.build()
    }

    companion object {
        const val CHANNEL_ID = "gesture_listening"
        const val NOTIF_ID = 1001

        @Volatile var isRunning: Boolean = false
            private set

        // Starts the service; failures are logged.
        fun ensureRunning(context: Context) {
            try {
                // From API 31, starting a foreground service from the background can throw. This
                // call logs the failure and does not crash.
                context.startForegroundService(Intent(context, GestureForegroundService::class.java))
            } catch (e: Exception) {
                Log.e("GestureFGS", "cannot start foreground service", e)
            }
        }

        // Evaluator owned by the running service.
        @Volatile var evaluator: ConditionEvaluator? = null
            /**
             * Only the service sets it, and it is null whenever the service is not running.
             */
            private set
    }
}

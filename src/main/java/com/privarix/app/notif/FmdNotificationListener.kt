/*
 * Receives posted notifications from the system, stores their app, title and text as the latest
 * notification event, and dispatches them to the rule engine as a system notification gesture. The
 * connected service registers itself in a shared static instance, and the companion's listing and
 * cancel calls go through it, returning an empty list or doing nothing while no service is
 * connected. Their exceptions are swallowed too.
 */
package com.privarix.app.notif

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.privarix.app.data.model.GestureType
import com.privarix.app.engine.LastEvents
import com.privarix.app.util.RuleDispatcher

/**
 * Notification listener: forwards posted notifications to the rule engine and
 * lets callers list or cancel active notifications. The user has to enable it
 * once in the system's notification access settings.
 */
class FmdNotificationListener : NotificationListenerService() {

    override fun onListenerConnected() { instance = this }
    /**
     * The identity check keeps a stale service that disconnects late from clearing a newer
     * instance's registration.
     */
    override fun onListenerDisconnected() { if (instance === this) instance = null }
    override fun onDestroy() { if (instance === this) instance = null; super.onDestroy() }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        // Notifications posted by this app itself never reach the rule engine.
        if (sbn == null || sbn.packageName == packageName) return
        val n = sbn.notification ?: return
        // Skip group summaries.
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        val (app, title, text) = fields(sbn)
        LastEvents.put(this, "notif_app" to app, "notif_title" to title, "notif_text" to text)
        RuleDispatcher.dispatchSystem(
            this, GestureType.SYS_NOTIFICATION,
            mapOf("app" to app, "title" to title, "text" to text, "key" to sbn.key)
        )
        // Runs after dispatch, and any exception it throws is discarded.
        try { NotifAnnounce.onPosted(this, sbn) } catch (_: Exception) {}
    }

    data class Fields(val app: String, val title: String, val text: String)

    companion object {
        @Volatile var instance: FmdNotificationListener? = null
            private set
        fun enabled(c: Context): Boolean {
            val flat = Settings.Secure.getString(c.contentResolver, "enabled_notification_listeners") ?: return false
            val me = ComponentName(c, FmdNotificationListener::class.java)
            // The setting holds colon-separated flattened component names, so this is true only if
            // one entry parses to this service. Unparseable entries yield null and never match.
            return flat.split(':').any { ComponentName.unflattenFromString(it) == me }
        }
        fun active(): List<StatusBarNotification> =
            try { instance?.activeNotifications?.toList() ?: emptyList() } catch (_: Exception) { emptyList() }
        /** Dismisses the notification with this key. */
        fun cancel(key: String) {
            try { instance?.cancelNotification(key) } catch (_: Exception) {}
        }
        /** app, title, text — from the sbn alone (no extra PM calls here). */
        fun fields(sbn: StatusBarNotification): Fields {
            val e = sbn.notification.extras
            val title = e?.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
            // Big text wins over plain text, which falls back to an empty string when both are
            // absent.
            val text = e?.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
                ?: e?.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
            return Fields(sbn.packageName, title, text)
        }
    }
}

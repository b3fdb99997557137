/*
 * Reacts only to a WAP push delivery with the MMS content type. It posts a fixed high-importance
 * notice and, when CallPrefs.readSmsOn allows, speaks the same fixed text through RoleSpeak; the
 * message contents are never read.
 */
package com.privarix.app.roles.sms

import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.privarix.app.R
import com.privarix.app.roles.RoleSpeak
import com.privarix.app.roles.call.CallPrefs

/** Posts a notice for an incoming MMS and optionally reads it aloud. */
class MmsDeliverReceiver : android.content.BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != "android.provider.Telephony.WAP_PUSH_DELIVER" ||
            intent.type != "application/vnd.wap.mms-message") return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        // Creating a channel that already exists is harmless, so this runs on every delivery
        // before the notice is posted.
        nm.createNotificationChannel(android.app.NotificationChannel("fmd_sms", context.getString(R.string.fmd_sms_title), android.app.NotificationManager.IMPORTANCE_HIGH))
        // The fixed id 42 means each new MMS notice replaces the previous one instead of stacking.
        nm.notify(42, NotificationCompat.Builder(context, "fmd_sms")
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(context.getString(R.string.fmd_sms_mms_stub))
            .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.fmd_sms_mms_stub)))
            .setAutoCancel(true).build())
        if (CallPrefs.readSmsOn(context)) RoleSpeak.speak(context, context.getString(R.string.fmd_sms_mms_stub))
    }
}

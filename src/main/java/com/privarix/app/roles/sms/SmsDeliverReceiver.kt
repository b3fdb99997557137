/*
 * Handles the SMS deliver broadcast. SmsWriter turns the PDUs into address and body pairs. Each
 * pair is stored, given a display name, checked for an OTP and for spam, then shown as a
 * notification and, if enabled, spoken. Notification ids come from the sender address, so a newer
 * message from the same sender replaces the older notification.
 */
package com.privarix.app.roles.sms

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import androidx.core.app.NotificationCompat
import com.privarix.app.R
import com.privarix.app.roles.RoleSpeak
import com.privarix.app.roles.call.CallPrefs
import com.privarix.app.roles.contacts.ContactsLookup

/**
 * Handles incoming SMS: stores each message in the inbox, posts a notification and,
 * if enabled, reads non-spam messages aloud.
 */
class SmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Android sends SMS_DELIVER only to the default SMS app, so any other action is ignored
        // here.
        if (intent == null || intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        // The "format" extra names the PDU encoding (3gpp or 3gpp2) that parsing needs.
        val format = intent.getStringExtra("format")
        val roleBatch = SmsWriter.parsePdus(intent.extras, format)
        for ((addr, body) in roleBatch) {
            // Store in the inbox first; whether that worked decides the notification title.
            val saved = SmsWriter.inbox(context, addr, body) != null
            // If the contact lookup throws or finds no match, the raw address is used, so the
            // title always names a sender.
            val who = try { ContactsLookup.nameFor(context, addr) } catch (_: Exception) { null } ?: addr
            val otp = SmsWriter.extractOtp(body)
            // A blocked sender or spam-like text is enough on its own; either one sends the
            // notification to the low channel and stops speech.
            val suspicious = CallPrefs.isBlocked(context, addr) || SmsWriter.spamText(body)
            notifyMsg(context, addr, who, body, otp, suspicious, saved)
            // Read aloud when enabled, unless the message looks like spam.
            if (CallPrefs.readSmsOn(context) && !suspicious) {
                // The OTP's characters are spaced out so text-to-speech reads them one by one,
                // e.g. "4821" becomes "4 8 2 1". Other bodies are cut to 200 characters.
                val say = if (otp != null) context.getString(R.string.fmd_sms_otp_say, who, otp.toCharArray().joinToString(" "))
                          else context.getString(R.string.fmd_sms_new_say, who, body.take(200))
                RoleSpeak.speak(context, say)
            }
        }
    }

    // Posts the message notification; spam goes to the low-importance channel, and an OTP gets a copy action.
    private fun notifyMsg(c: Context, addr: String, who: String, body: String, otp: String?, spam: Boolean, saved: Boolean) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        val ch = if (spam) "fmd_sms_spam" else "fmd_sms"
        // Both channels are created on every call; creating a channel that already exists does not
        // change the importance it has.
        nm.createNotificationChannel(NotificationChannel("fmd_sms", c.getString(R.string.fmd_sms_title), NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel("fmd_sms_spam", c.getString(R.string.fmd_sms_spam_channel), NotificationManager.IMPORTANCE_LOW))
        // The low 16 bits of the address hash plus 1000 give an id from 1000 to 66535, e.g. hash
        // 0x12345 gives 0x2345 = 9029, so the id is 10029. The same id is used as the request code
        // for both PendingIntents.
        val nid = (addr.hashCode() and 0xFFFF) + 1000
        // FLAG_UPDATE_CURRENT puts the latest address extra into an existing PendingIntent with
        // the same request code.
        val open = android.app.PendingIntent.getActivity(
            c, nid, android.content.Intent(c, SmsThreadsActivity::class.java).putExtra("fmd_addr", addr),
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        // Spam is checked first, so a spam message gets the spam title whether it was saved or
        // not.
        val title = when {
            spam -> c.getString(R.string.fmd_sms_spam_title, who)
            saved -> c.getString(R.string.fmd_sms_fallback_title, who)
            else -> c.getString(R.string.fmd_sms_unsaved_title, who)
        }
        val b = NotificationCompat.Builder(c, ch).setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(title)
            .setContentText(body.take(120))
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open).setAutoCancel(true)
        if (otp != null) {
            // The notification id travels with the code so the receiver knows which notification
            // the action came from.
            val copy = android.app.PendingIntent.getBroadcast(
                c, nid, android.content.Intent(c, OtpCopyReceiver::class.java).putExtra("code", otp).putExtra("nid", nid),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
            )
            // Icon 0 means the action has no icon.
            b.addAction(0, c.getString(R.string.fmd_sms_copy_code, otp), copy)
        }
        nm.notify(nid, b.build())
    }

    /**
     * Posts a plain high-importance notification titled with the raw address. Its intent opens the
     * threads activity without an address extra.
     */
    private fun notifyFallback(c: Context, addr: String, body: String) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        val ch = "fmd_sms"; nm.createNotificationChannel(NotificationChannel(ch, "SMS", NotificationManager.IMPORTANCE_HIGH))
        val pi = android.app.PendingIntent.getActivity(c, addr.hashCode(), android.content.Intent(c, SmsThreadsActivity::class.java),
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)
        nm.notify(addr.hashCode() and 0xFFFF, NotificationCompat.Builder(c, ch).setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(c.getString(R.string.fmd_sms_fallback_title, addr))
            .setContentText(body.take(120)).setContentIntent(pi).setAutoCancel(true).build())
    }
}

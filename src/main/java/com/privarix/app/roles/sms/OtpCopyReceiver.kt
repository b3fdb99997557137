/*
 * Handles a broadcast that carries a code. It copies the code through SmsWriter.copyCode, speaks
 * it, and removes the notification whose id came with the intent.
 */
package com.privarix.app.roles.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privarix.app.R
import com.privarix.app.roles.RoleSpeak

class OtpCopyReceiver : BroadcastReceiver() {
    companion object { const val EXTRA_CODE = "code"; const val EXTRA_NID = "nid" }
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        val code = intent.getStringExtra(EXTRA_CODE) ?: return
        SmsWriter.copyCode(context, code)
        // The characters are spoken with spaces between them, so "4821" is read as "4 8 2 1".
        RoleSpeak.speak(context, context.getString(R.string.fmd_sms_code_copied, code.toCharArray().joinToString(" ")))
        val nid = intent.getIntExtra(EXTRA_NID, -1)
        if (nid >= 0) (context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager).cancel(nid)
    }
}

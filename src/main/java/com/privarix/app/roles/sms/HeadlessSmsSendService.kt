/*
 * Sends one SMS from the start intent when both recipient and text are present and ignores any
 * error. It then stops itself and asks not to be restarted.
 */
package com.privarix.app.roles.sms

import android.app.Service
import android.content.Intent
import android.os.IBinder

class HeadlessSmsSendService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            val addr = intent?.data?.schemeSpecificPart ?: intent?.getStringExtra(Intent.EXTRA_PHONE_NUMBER)
            val body = intent?.getStringExtra(Intent.EXTRA_TEXT) ?: intent?.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
            if (!addr.isNullOrBlank() && !body.isNullOrBlank()) SmsComposer.send(this, addr, body)
        } catch (_: Exception) { }
        // stopSelf(startId) stops the service only if no later start request has arrived.
        stopSelf(startId)
        return START_NOT_STICKY
    }
}

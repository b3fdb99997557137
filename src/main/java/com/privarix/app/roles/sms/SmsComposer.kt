/*
 * Sends an SMS, splitting long text into parts, and records it through SmsWriter.sent. It returns
 * true on success and false on any failure.
 */
package com.privarix.app.roles.sms

import android.content.Context

object SmsComposer {
    fun send(c: Context, address: String, body: String): Boolean {
        return try {
            val sm = c.getSystemService(android.telephony.SmsManager::class.java)!!
            val parts = sm.divideMessage(body)
            if (parts.size == 1) sm.sendTextMessage(address, null, body, null, null)
            else sm.sendMultipartTextMessage(address, null, parts, null, null)
            SmsWriter.sent(c, address, body); true
        } catch (_: Exception) { false }
    }
}

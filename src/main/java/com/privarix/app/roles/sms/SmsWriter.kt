package com.privarix.app.roles.sms

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.Telephony
import android.telephony.SmsMessage

/** The default SMS app's own writes and checks: PDUs in, the SMS store, codes and spam. */
object SmsWriter {

    /** (sender, text) per sender, the parts of a long message joined in order. */
    fun parsePdus(extras: Bundle?, format: String?): List<Pair<String, String>> {
        val pdus = extras?.get("pdus") as? Array<*> ?: return emptyList()
        val bySender = LinkedHashMap<String, StringBuilder>()
        for (p in pdus) {
            val m = (p as? ByteArray)?.let { SmsMessage.createFromPdu(it, format) } ?: continue
            val from = m.originatingAddress ?: m.displayOriginatingAddress ?: continue
            bySender.getOrPut(from) { StringBuilder() }.append(m.messageBody ?: "")
        }
        return bySender.map { (k, v) -> k to v.toString() }
    }

    /** Stores an incoming message; null when the store refused it. */
    fun inbox(c: Context, addr: String, body: String): Uri? = write(c, Telephony.Sms.Inbox.CONTENT_URI, addr, body, false)

    /** Stores a message this app sent. */
    fun sent(c: Context, addr: String, body: String) { write(c, Telephony.Sms.Sent.CONTENT_URI, addr, body, true) }

    private fun write(c: Context, uri: Uri, addr: String, body: String, read: Boolean): Uri? = try {
        c.contentResolver.insert(uri, ContentValues().apply {
            put(Telephony.Sms.ADDRESS, addr); put(Telephony.Sms.BODY, body)
            put(Telephony.Sms.DATE, System.currentTimeMillis())
            put(Telephony.Sms.READ, if (read) 1 else 0); put(Telephony.Sms.SEEN, if (read) 1 else 0)
        })
    } catch (_: Exception) { null }

    private val OTP_WORDS = Regex("(?i)code|otp|pin|password|passcode|verif|رمز|كود|الرمز|تحقق|التحقق|كلمة المرور")
    private val OTP = Regex("(?<!\\d|\\d[.,])\\d{4,8}(?!\\d|[.,]\\d)")

    /** The one-time code in a message that speaks of a code: its first group of 4 to 8 digits. */
    fun extractOtp(body: String): String? {
        if (!OTP_WORDS.containsMatchIn(body)) return null
        return OTP.find(body)?.value
    }

    private val LINK = Regex("(?i)https?://|www\\.|bit\\.ly|tinyurl")
    private val LURE = Regex("(?i)win|won|winner|prize|congratulations|free|gift|claim|lottery|urgent|ربحت|فزت|مبروك|جائزة|هدية|مجانا|مجاناً|اربح")

    /** Spam-like text: a link offered together with a prize or lure word. */
    fun spamText(body: String): Boolean = LINK.containsMatchIn(body) && LURE.containsMatchIn(body)

    fun copyCode(c: Context, code: String) {
        c.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("code", code))
    }
}

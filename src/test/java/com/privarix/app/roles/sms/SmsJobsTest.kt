package com.privarix.app.roles.sms

import android.app.Application
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.telephony.PhoneNumberUtils
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import com.android.internal.telephony.GsmAlphabet
import com.privarix.app.roles.RoleKit
import com.privarix.app.roles.call.CallPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager
import android.os.IBinder
import java.lang.reflect.Proxy
import com.android.internal.telephony.ISms
import org.robolectric.shadows.ShadowToast

/** The default SMS app: a delivered message is stored, notified, read and its code copied; replies go out. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SmsJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private fun sent(c: android.content.Context) = shadowOf(c.getSystemService(SmsManager::class.java)).lastSentTextMessageParams

    /** A GSM SMS-DELIVER PDU from [from] holding [text] (7-bit). */
    private fun pdu(from: String, text: String): ByteArray =
        byteArrayOf(0, 4, from.count { it.isDigit() }.toByte()) + PhoneNumberUtils.networkPortionToCalledPartyBCD(from) +
            byteArrayOf(0, 0, 0x42, 0x10, 0x10, 0, 0, 0, 0) + GsmAlphabet.stringToGsm7BitPacked(text)

    @Test
    fun deliveredMessageIsStoredNotifiedReadAndItsCodeCopied() {
        RoleKit.quiet()   // a line an earlier test left speaking holds the voice
        CallPrefs.setReadSms(app, true)
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setPackage(app.packageName)
            .putExtra("pdus", arrayOf<Any>(pdu("+15551234567", "Your code is 482913"))).putExtra("format", "3gpp"))
        ShadowLooper.idleMainLooper()

        val stored = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(Telephony.Sms.Inbox.CONTENT_URI, stored.uri)
        assertEquals("Your code is 482913", stored.contentValues.getAsString(Telephony.Sms.BODY))
        val nm = app.getSystemService(NotificationManager::class.java)
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("Message from +15551234567", shadowOf(n).contentTitle)
        assertTrue(RoleKit.heard("Code from +15551234567: 4 8 2 9 1 3"))

        assertEquals("Copy code 482913", n.actions.single().title)
        n.actions.single().actionIntent.send(); ShadowLooper.idleMainLooper()
        assertEquals("482913", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test
    fun repliesAreSentFromTheComposerAndTheQuickResponse() {
        // The phone's SMS service, which Robolectric leaves out ("Sms is not supported" otherwise).
        val binder = android.os.Binder()
        ShadowServiceManager.addBinderService("isms", ISms::class.java, Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, m, _ ->
            when (m.returnType) { IBinder::class.java -> binder; Int::class.javaPrimitiveType -> 0; Boolean::class.javaPrimitiveType -> false; else -> null }
        } as ISms)
        val a = Robolectric.buildActivity(ComposeSmsActivity::class.java,
            Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5550100")).putExtra("sms_body", "On my way")).setup().get()
        RoleKit.press(a, "Send")
        assertEquals("5550100" to "On my way", sent(a).let { it.destinationAddress to it.text })
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast())
        assertEquals(Telephony.Sms.Sent.CONTENT_URI, shadowOf(app.contentResolver).insertStatements.single().uri)

        val s = Robolectric.buildService(HeadlessSmsSendService::class.java, Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:5550111"))
            .putExtra(Intent.EXTRA_TEXT, "Can't talk now")).create().startCommand(0, 1).get()
        assertEquals("5550111" to "Can't talk now", sent(s).let { it.destinationAddress to it.text })
    }
}

package com.privarix.app.roles.call

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.telecom.Call
import android.view.View
import android.widget.TextView
import android.telecom.CallScreeningService.CallResponse
import com.privarix.app.roles.RoleKit
import com.privarix.app.roles.TestContacts
import com.privarix.app.roles.contacts.ContactsActivity
import com.privarix.app.roles.dialer.DialerActivity
import com.privarix.app.roles.dialer.InCallActivity
import com.privarix.app.roles.dialer.MaxInCallService
import com.privarix.app.roles.sms.SmsThreadsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowCall
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowCallScreeningService

/** Contacts, the dialer, call screening and the in-call screen: a contact added is found and called by name; blocked callers
 *  are rejected, others announced; a call shows who it is with and follows the call until it ends. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CallJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun addAnn() {
        RoleKit.quiet()   // a line an earlier test left speaking holds the voice
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_SMS)
        TestContacts.install()
        val a = Robolectric.buildActivity(ContactsActivity::class.java).setup().get()
        RoleKit.press(a, "Add"); RoleKit.answer("Ann Lee", "+1 555 010 9999")
    }

    @Test
    fun contactIsListedLookedUpAndCalledFromTheKeypad() {
        val a = Robolectric.buildActivity(ContactsActivity::class.java).setup().get()
        RoleKit.press(a, "Look up"); RoleKit.answer("ann lee")
        assertTrue(RoleKit.heard("ann lee: +1 555 010 9999"))
        RoleKit.press(a, "Ann Lee — +1 555 010 9999")
        assertEquals(Uri.fromParts("tel", "+1 555 010 9999", null), shadowOf(a).nextStartedActivity.data)

        val d = Robolectric.buildActivity(DialerActivity::class.java).setup().get()
        "5550109999".forEach { RoleKit.press(d, it.toString()) }
        RoleKit.press(d, "Call")
        assertEquals("5550109999", shadowOf(d.getSystemService(android.telecom.TelecomManager::class.java)).onlyOutgoingCall.address.schemeSpecificPart)
        assertTrue(RoleKit.heard("Calling Ann Lee"))
    }

    @Test
    fun blockedCallerIsRejectedAndOthersAnnouncedByName() {
        val t = Robolectric.buildActivity(SmsThreadsActivity::class.java, Intent().putExtra("fmd_addr", "+1 555 777 0000")).setup().get()
        RoleKit.press(t, "Mark as spam")
        CallPrefs.setAnnounce(app, true)
        val s = Robolectric.setupService(MaxCallScreeningService::class.java)
        fun screen(n: String): CallResponse {
            s.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", n, null)).build())
            return Shadow.extract<ShadowCallScreeningService>(s).lastRespondToCallInput.get().callResponse
        }
        screen("+15557770000").let { assertTrue(it.disallowCall && it.rejectCall) }
        screen("5550109999").let { assertTrue(!it.disallowCall && !it.rejectCall) }
        assertTrue(RoleKit.heard("Call from Ann Lee"))
        screen("5555555")
        assertTrue(RoleKit.heard("Call from 5555555 Possible spam."))
    }

    @Test
    fun theInCallScreenShowsTheCallerAndFollowsTheCallToItsEnd() {
        val svc = Robolectric.setupService(MaxInCallService::class.java)
        val call = Call::class.java.declaredConstructors.first { it.parameterCount == 5 }   // (phone, id, adapter, package, sdk)
            .apply { isAccessible = true }.newInstance(null, "call-1", null, app.packageName, 35) as Call
        val shadow = Shadow.extract<ShadowCall>(call)
        shadow.setDetails(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", "5550109999", null)).build())
        shadow.setState(Call.STATE_RINGING)
        svc.onCallAdded(call)   // what telecom calls for a new call
        val started = shadowOf(svc).nextStartedActivity
        assertEquals(InCallActivity::class.java.name, started.component!!.className)
        val a = Robolectric.buildActivity(InCallActivity::class.java, started).setup().get()
        assertEquals("Call with Ann Lee", RoleKit.views(a.window.decorView, TextView::class.java).first().text)
        fun answer() = RoleKit.buttons(a).first { it.text == "Answer" }
        assertEquals(View.VISIBLE, answer().visibility)

        shadow.setState(Call.STATE_ACTIVE); shadow.triggerStateChanged(Call.STATE_ACTIVE)
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, answer().visibility)
        RoleKit.press(a, "Mute")
        assertTrue(svc.callAudioState.isMuted)
        svc.onCallRemoved(call)
        assertTrue(a.isFinishing)
    }
}

package com.privarix.app.roles

import android.app.Activity
import android.app.Application
import android.app.role.RoleManager
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The defaults hub: live role status, a role asked for and shown as held once granted. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DefaultsActivityTest {
    @Test
    fun showsRoleStatusAndAsksForARole() {
        val rm = RuntimeEnvironment.getApplication().getSystemService(RoleManager::class.java)
        shadowOf(rm).addAvailableRole(RoleManager.ROLE_SMS); shadowOf(rm).addHeldRole(RoleManager.ROLE_DIALER)
        val a = Robolectric.buildActivity(DefaultsActivity::class.java).setup().get()
        fun texts() = RoleKit.views(a.window.decorView, TextView::class.java).map { it.text.toString() }
        assertTrue(texts().toString(), texts().containsAll(listOf("SMS app: not active", "Phone app: active", "Call screening: not active")))

        RoleKit.press(a, "SMS app")
        val ask = shadowOf(a).nextStartedActivityForResult
        assertEquals(RoleManager.ROLE_SMS, ask.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
        shadowOf(rm).addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null)
        assertTrue(texts().toString(), "SMS app: active" in texts())
    }
}

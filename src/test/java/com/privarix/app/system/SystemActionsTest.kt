package com.privarix.app.system

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Application
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import org.robolectric.RuntimeEnvironment
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.lightning.LightningTools
import com.privarix.app.lightning.LtCall
import com.google.gson.JsonObject
import com.privarix.app.pump
import com.privarix.app.util.ActionExecutor
import com.privarix.app.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.shizuku.ShizukuStandIn

/** System actions through Shizuku (the stand-in shell), confirmations and uninstall. */
@RunWith(RobolectricTestRunner::class)
class SystemActionsTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun run(a: GestureAction) = pump { ActionExecutor(app).test(a) }

    @Before fun shizuku() = ShizukuStandIn.install()

    @Test fun bluetoothToggleIsReadBack() {
        Settings.Global.putString(app.contentResolver, "bluetooth_on", "0")
        val r = run(GestureAction(ActionType.SYS_BLUETOOTH, mode = "TOGGLE"))
        assertTrue(r.message, r.ok)
        assertEquals("cmd bluetooth_manager enable", ShizukuStandIn.commands.last { !it.startsWith("settings get") })
        assertEquals("1", Settings.Global.getString(app.contentResolver, "bluetooth_on"))
        // already on: nothing is sent
        val n = ShizukuStandIn.commands.size
        assertTrue(run(GestureAction(ActionType.SYS_BLUETOOTH, mode = "ON")).ok)
        assertTrue(ShizukuStandIn.commands.drop(n).all { it.startsWith("settings get") })
    }

    @Test fun wifiToggleFollowsTheState() {
        val wifi = app.getSystemService(WifiManager::class.java)!!
        @Suppress("DEPRECATION") wifi.isWifiEnabled = true
        assertTrue(run(GestureAction(ActionType.NET_WIFI, mode = "TOGGLE")).ok)
        assertEquals("svc wifi disable", ShizukuStandIn.commands.last())
        assertTrue(run(GestureAction(ActionType.NET_WIFI, mode = "TOGGLE")).ok)
        assertEquals("svc wifi enable", ShizukuStandIn.commands.last())
    }

    @Test fun settingAndShellActions() {
        // the value reaches the shell as one quoted word
        assertTrue(run(GestureAction(ActionType.SYS_SETTING, param = "fmd_test", mode = "secure", extra = "it's on")).ok)
        assertEquals("it's on", Settings.Secure.getString(app.contentResolver, "fmd_test"))
        assertFalse(run(GestureAction(ActionType.SYS_SETTING, param = "a; reboot", mode = "secure", extra = "1")).ok)
        // own and protected packages are never force-stopped; a rule without the shell option runs no shell
        assertFalse(run(GestureAction(ActionType.SYS_FORCE_STOP, param = app.packageName)).ok)
        assertTrue(run(GestureAction(ActionType.SYS_FORCE_STOP, param = "com.other.app")).ok)
        assertEquals("am force-stop 'com.other.app'", ShizukuStandIn.commands.last())
        assertFalse(run(GestureAction(ActionType.SYS_SHELL, param = "id")).ok)
    }

    @Test fun accessibilityServiceSwitchedAndReadBack() {
        val cr = app.contentResolver
        Settings.Secure.putString(cr, "enabled_accessibility_services", "com.a/.Svc")
        assertTrue(run(GestureAction(ActionType.SYS_A11Y_SERVICE, param = "com.reader/.Reader", mode = "ON")).ok)
        assertEquals("com.a/.Svc:com.reader/.Reader", Settings.Secure.getString(cr, "enabled_accessibility_services"))
        assertTrue(run(GestureAction(ActionType.SYS_A11Y_SERVICE, param = "com.a/com.a.Svc", mode = "OFF")).ok)
        assertEquals("com.reader/.Reader", Settings.Secure.getString(cr, "enabled_accessibility_services"))
        // this app's own service is never switched off
        val own = "${app.packageName}/com.privarix.app.service.GestureAccessibilityService"
        Settings.Secure.putString(cr, "enabled_accessibility_services", own)
        assertFalse(run(GestureAction(ActionType.SYS_A11Y_SERVICE, param = own, mode = "OFF")).ok)
        assertEquals(own, Settings.Secure.getString(cr, "enabled_accessibility_services"))
    }

    @Test fun voiceToolFindsAServiceByItsSpokenName() {
        fun svc(cls: String, label: String) = AccessibilityServiceInfo().apply {
            resolveInfo = ResolveInfo().apply { serviceInfo = ServiceInfo().apply {
                packageName = cls.substringBeforeLast('.'); name = cls; nonLocalizedLabel = label
                applicationInfo = ApplicationInfo().apply { packageName = cls.substringBeforeLast('.') } } }
        }
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setInstalledAccessibilityServiceList(
            listOf(svc("com.mag.Zoom", "Magnifier"), svc("com.keys.Remap", "Key Mapper")))
        Settings.Secure.putString(app.contentResolver, "enabled_accessibility_services", "")
        val tools = LightningTools(app)
        assertEquals(2, pump { tools.exec(LtCall("list_a11y_services", JsonObject())) }["data"].asJsonArray.size())
        val r = pump { tools.exec(LtCall("named", JsonObject().apply { addProperty("name", "magnifier"); addProperty("state", "on") })) }
        assertTrue(r.toString(), r["ok"].asBoolean)
        assertEquals("com.mag/com.mag.Zoom", Settings.Secure.getString(app.contentResolver, "enabled_accessibility_services"))
    }

    @Test fun hiddenActivityStartsThroughShizuku() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.x"
            applicationInfo = ApplicationInfo().apply { packageName = "com.x" }
            activities = arrayOf(ActivityInfo().apply {
                packageName = "com.x"; name = "com.x.Hidden"; exported = false
            })
        })
        assertTrue(run(GestureAction(ActionType.APP_ACTIVITY, param = "com.x/.Hidden")).ok)
        assertEquals("am start -n com.x/com.x.Hidden", ShizukuStandIn.commands.last())
    }

    @Test fun confirmYesAndTimeout() {
        val yes = CoroutineScope(Dispatchers.IO).async {
            Confirm.ask(app, "T", "M", "OK", "No")
        }
        assertTrue(waitFor { shadowOf(app).peekNextStartedActivity() != null })
        Robolectric.buildActivity(ConfirmActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        ShadowAlertDialog.getLatestDialog().let { (it as android.app.AlertDialog).getButton(-1).performClick() }
        assertTrue(waitFor { yes.isCompleted })
        assertTrue(runBlocking { yes.await() })
        // nobody answers: no
        assertFalse(pump { Confirm.ask(app, "T", "M", "OK", "No", timeoutMs = 300) })
    }

    @Test fun uninstallRefusesProtectedAndRemovesOthers() {
        fun install(pkg: String, flags: Int = 0) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; this.flags = flags; name = pkg }
        })
        install("com.vendor.core", ApplicationInfo.FLAG_SYSTEM)
        install("com.some.game")
        assertFalse(run(GestureAction(ActionType.SYS_UNINSTALL, param = app.packageName)).ok)
        assertFalse(run(GestureAction(ActionType.SYS_UNINSTALL, param = "com.vendor.core")).ok)
        assertTrue(ShizukuStandIn.commands.none { it.startsWith("pm uninstall") })
        // a plain app: confirmed in the dialog, then removed
        val r = CoroutineScope(Dispatchers.IO).async {
            ActionExecutor(app).test(GestureAction(ActionType.SYS_UNINSTALL, param = "com.some.game"))
        }
        assertTrue(waitFor { shadowOf(app).peekNextStartedActivity() != null })
        Robolectric.buildActivity(ConfirmActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        (ShadowAlertDialog.getLatestDialog() as android.app.AlertDialog).getButton(-1).performClick()
        assertTrue(waitFor { r.isCompleted })
        assertTrue(runBlocking { r.await() }.ok)
        assertEquals(null, AppUninstall.check(app, "com.some.game"))
        shadowOf(Looper.getMainLooper()).idle()
    }
}

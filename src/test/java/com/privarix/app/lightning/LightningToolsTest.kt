package com.privarix.app.lightning

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonObject
import com.privarix.app.notif.FmdNotificationListener
import com.privarix.app.sched.SchedStore
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import stubs.lightning.LightningStandIn
import stubs.shizuku.ShizukuStandIn

/** Each group of phone tools run once through LightningTools.exec, the effect seen on the phone. */
@RunWith(RobolectricTestRunner::class)
class LightningToolsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Runs a tool call off the main thread while the main looper turns. */
    private fun exec(name: String, vararg args: Pair<String, Any>, tools: LightningTools = LightningTools(app)): JsonObject {
        val call = LtCall(name, JsonObject().apply { args.forEach { (k, v) -> if (v is Number) addProperty(k, v) else addProperty(k, v.toString()) } })
        var r: JsonObject? = null
        val t = thread { r = runBlocking { tools.exec(call) } }
        val end = System.currentTimeMillis() + 15_000
        while (t.isAlive && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(5) }
        return r ?: throw AssertionError("$name did not finish")
    }

    private fun JsonObject.ok() = get("ok").asBoolean

    @Test
    fun openAppStartsTheNamedApp() {
        val cn = ComponentName("com.example.notes", "com.example.notes.Main")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = cn.packageName
            applicationInfo = ApplicationInfo().apply { packageName = cn.packageName; nonLocalizedLabel = "Notes" }
        })
        shadowOf(app.packageManager).addActivityIfNotPresent(cn).apply { nonLocalizedLabel = "Notes" }
        shadowOf(app.packageManager).addIntentFilterForActivity(cn,
            IntentFilter("android.intent.action.MAIN").apply { addCategory("android.intent.category.LAUNCHER") })
        LtApps.clear()  // the app index is cached; Notes was installed after an earlier look
        assertTrue(exec("open_app", "app_name" to "Notes").ok())
        assertEquals(cn.packageName, shadowOf(app).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun smsIsSentAfterItsConfirmationQuestion() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // Robolectric has no SMS service to ask for the default subscription: name one.
        SmsManager::class.java.getDeclaredField("mSubId").apply { isAccessible = true }.setInt(app.getSystemService(SmsManager::class.java), 1)
        val tools = LightningTools(app)
        val call = LtCall("send_sms", JsonObject().apply { addProperty("contact", "0501234567"); addProperty("message", "On my way") })
        assertNotNull(runBlocking { tools.confirmPrompt(call) })
        val r = exec("send_sms", "contact" to "0501234567", "message" to "On my way", tools = tools)
        assertTrue(r.toString(), r.ok())
        val sent = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        assertEquals("0501234567", sent.destinationAddress)
        assertEquals(listOf("On my way"), sent.parts)
    }

    @Test
    fun wifiIsSwitchedThroughTheActionRunner() {
        ShizukuStandIn.install()
        val wifi = app.getSystemService(WifiManager::class.java)!!
        @Suppress("DEPRECATION") wifi.isWifiEnabled = true
        assertTrue(exec("set_wifi", "state" to "off").ok())
        assertFalse(wifi.isWifiEnabled)
    }

    @Test
    fun speakerphoneFollowsTheAskedState() {
        val audio = app.getSystemService(AudioManager::class.java)!!
        shadowOf(audio).setAvailableCommunicationDevices(listOf(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
        assertTrue(exec("set_speakerphone", "state" to "on").ok())
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
        assertTrue(exec("set_speakerphone", "state" to "disable").ok())
        assertEquals(null, audio.communicationDevice)
    }

    @Test
    fun notificationsAreRead() {
        val listener = Robolectric.buildService(FmdNotificationListener::class.java).create().get()
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, FmdNotificationListener::class.java).flattenToString())
        listener.onListenerConnected()
        shadowOf(listener).addActiveNotification("com.example.chat", 1, Notification.Builder(app, "c")
            .setContentTitle("Sara").setContentText("See you at eight").build())
        val r = exec("read_notifications", "limit" to 3)
        assertTrue(r.ok())
        assertTrue(r.get("result").asString.contains("See you at eight"))
    }

    @Test
    fun webSearchListsThePagesThatMatchTheQuery() {
        val tides = LightningStandIn.Page("Oslo tide table", "https://tides.example/oslo?day=1&tz=cet", "High and low tide times for Oslo harbour")
        LightningStandIn("k", pages = listOf(LightningStandIn.Page("Bergen weather", "https://weather.example/bergen", "Rain all week"), tides)).use { s ->
            app.getSharedPreferences("fmd_lightning", 0).edit().putString("base_search", s.searchBase).apply()
            val r = exec("web_search", "query" to "tide times Oslo")
            assertTrue(r.toString(), r.ok())
            val hit = r.getAsJsonArray("data").single().asJsonObject
            assertEquals(tides.title, hit["title"].asString)
            assertEquals(tides.url, hit["url"].asString)
            assertEquals("No results.", exec("web_search", "query" to "volcano").get("error").asString)
        }
    }

    @Test
    fun taskIsScheduledForLater() {
        assertTrue(exec("schedule_task", "action" to "remind", "target" to "drink water", "delay_seconds" to 600).ok())
        assertEquals("drink water", SchedStore.all(app).single().target)
    }
}

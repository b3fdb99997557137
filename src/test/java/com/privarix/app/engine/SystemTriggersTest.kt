package com.privarix.app.engine

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.NotifButton
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.geo.GeofenceReceiver
import com.privarix.app.geo.Geofences
import com.privarix.app.lightning.LtCall
import com.privarix.app.notif.FmdNotificationListener
import com.privarix.app.sched.SchedParse
import com.privarix.app.sched.SchedService
import com.privarix.app.sched.SchedStore
import com.privarix.app.sched.SchedTask
import com.privarix.app.sched.ScheduledTasksActivity
import com.privarix.app.sched.SchedTools
import com.privarix.app.sched.Scheduler
import com.privarix.app.util.ActionExecutor
import com.privarix.app.util.UnlockActivity
import com.privarix.app.pump
import com.privarix.app.waitFor
import com.google.gson.JsonObject
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSystemClock

/** Rules started by the system: events, alarms, boot, places, notifications; scheduled tasks, voice, unlock. */
@RunWith(RobolectricTestRunner::class)
class SystemTriggersTest {
    private val app = RuntimeEnvironment.getApplication() as PrivaRixApp
    private val audio = app.getSystemService(AudioManager::class.java)!!
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** A rule of [type] whose action silences the ringer, so its run can be seen. */
    private fun rule(type: GestureType, cfg: TriggerConfig = TriggerConfig()): Long = runBlocking {
        startPassDone()
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        app.ruleRepository.save(name = type.name, gestureType = type.name, conditions = emptyList(), trigger = cfg,
            actions = listOf(GestureAction(ActionType.SOUND_RINGER, mode = "SILENT")))
    }
    /** Waits out the reschedule pass the app's start launched: it read the rules before this test's rule
     *  existed and would drop the alarm the test sets as stale. */
    private fun startPassDone() = waitFor {
        val scope = TimeScheduler::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(null)
        (scope as CoroutineScope).coroutineContext[Job]!!.children.none()
    }
    private fun ran() = waitFor { audio.ringerMode == AudioManager.RINGER_MODE_SILENT }
    private fun alarm(pick: (Intent) -> Boolean) =
        alarms.scheduledAlarms.mapNotNull { it.operation }.last { pick(shadowOf(it).savedIntent) }

    @Test fun batteryLevelRule() {
        rule(GestureType.SYS_BATTERY_LEVEL, TriggerConfig(level = 20, direction = "BELOW"))
        fun battery(level: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100))
        battery(50)
        SystemTriggers.start(app)
        battery(30)
        assertTrue(!ran())
        battery(15)
        assertTrue(ran())
        SystemTriggers.stop()
    }

    @Test fun wifiConnectRuleRunsOnlyWhileConnected() {
        rule(GestureType.SYS_WIFI_CONNECTED)
        SystemTriggers.start(app)
        val cb = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.last()
        val net = ShadowNetwork.newInstance(1)
        // connected and gone again before the connect was reported
        cb.onAvailable(net); cb.onLost(net)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(!ran())
        cb.onAvailable(net)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(ran())
        SystemTriggers.stop()
    }

    @Test fun alarmRunsTimeRuleAndArmsTheNext() {
        val id = rule(GestureType.TIME_INTERVAL, TriggerConfig(minutes = 5))
        val r = runBlocking { app.ruleRepository.getById(id)!! }
        TimeScheduler.scheduleRule(app, r, app.ruleRepository.parseTrigger(r))
        val first = TimeScheduler.scheduledAt(app, id)!!
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        alarm { it.action == TimeScheduler.ACTION_FIRE && it.getLongExtra(TimeScheduler.EXTRA_ID, 0) == id }.send()
        assertTrue(ran())
        assertTrue(waitFor { TimeScheduler.scheduledAt(app, id)!! > first })
    }

    @Test fun bootRearmsAndFiresBootRules() {
        val daily = rule(GestureType.TIME_DAILY, TriggerConfig(time = "07:30"))
        TimeScheduler.cancel(app, daily)
        rule(GestureType.SYS_BOOT)
        Scheduler.add(app, SchedTask(7, SchedParse.Act.REMIND, "tea",
            System.currentTimeMillis() + 3_600_000))
        alarms.scheduledAlarms.mapNotNull { it.operation }.forEach { app.getSystemService(AlarmManager::class.java)!!.cancel(it) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        assertTrue(ran())
        assertTrue(waitFor { TimeScheduler.scheduledAt(app, daily) != null })
        assertTrue(alarms.scheduledAlarms.any { shadowOf(it.operation!!).savedIntent.action == Scheduler.ACTION_FIRE })
    }

    @Test fun proximityAlertRunsPlaceRule() {
        val id = rule(GestureType.GEOFENCE_ENTER, TriggerConfig(lat = 24.7, lon = 46.7))
        app.sendBroadcast(Intent(app, GeofenceReceiver::class.java).setAction(Geofences.ACTION)
            .putExtra("rule_id", id).putExtra(android.location.LocationManager.KEY_PROXIMITY_ENTERING, true))
        assertTrue(ran())
    }

    @Test fun postedNotificationFiresItsRule() {
        rule(GestureType.SYS_NOTIFICATION, TriggerConfig(app = "com.chat", text = "dinner"))
        val n = Notification.Builder(app, "x").setContentTitle("Sam").setContentText("dinner at 8").build()
        val sbn = @Suppress("DEPRECATION") StatusBarNotification("com.chat", "com.chat", 1, null, 10001, 0, 0, n,
            Process.myUserHandle(), System.currentTimeMillis())
        Robolectric.setupService(FmdNotificationListener::class.java).onNotificationPosted(sbn)
        assertTrue(ran())
        assertEquals("dinner at 8", LastEvents.get(app, "notif_text"))
    }

    @Test fun notificationButtonRunsItsRule() {
        val id = rule(GestureType.SYS_BOOT)
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(pump { ActionExecutor(app).test(GestureAction(ActionType.NOTIF_SHOW, param = "Tea", extra = "ready",
            buttons = listOf(NotifButton("Go", id)))) }.ok)
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last().actions[0].actionIntent.send()
        assertTrue(ran())
    }

    @Test fun spokenTaskIsListedFiresAndCancels() {
        fun exec(name: String, vararg kv: Pair<String, Any>) = SchedTools.exec(app, LtCall(name, JsonObject().apply {
            kv.forEach { (k, v) -> if (v is Boolean) addProperty(k, v) else addProperty(k, v.toString()) } }))
        assertTrue(SchedTools.exec(app, SchedTools.localCall("call 5551234 in 10 minutes")!!)["ok"].asBoolean)
        exec(SchedTools.SCHEDULE, "action" to "remind", "target" to "stretch", "delay_seconds" to 1200)
        assertTrue(exec(SchedTools.LIST)["result"].asString.contains("call 5551234"))
        // the alarm of the call fires: no accessibility service, so a tap-to-call notification
        val call = SchedStore.all(app).first { it.target == "5551234" }
        alarm { it.getIntExtra(Scheduler.EXTRA_ID, -1) == call.id }.send()
        assertTrue(waitFor { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty() })
        assertTrue(SchedStore.all(app).none { it.id == call.id })
        // the latest timer is cancelled
        assertTrue(exec(SchedTools.CANCEL, "timer" to true)["result"].asString.contains("stretch"))
        assertTrue(SchedStore.all(app).isEmpty())
    }

    @Test fun shortTaskFiresOnTheTimerService() {
        Scheduler.add(app, SchedTask(41, SchedParse.Act.REMIND, "tea", System.currentTimeMillis() + 30_000))
        val i = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == SchedService::class.java.name }
        Robolectric.buildService(SchedService::class.java, i).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(SchedStore.all(app).none { it.id == 41 })
        assertTrue(waitFor { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == app.getString(R.string.fmd_sched_remind_say, "tea") } })
    }

    @Test fun tasksScreenListsAndCancelsATask() {
        Scheduler.add(app, SchedTask(42, SchedParse.Act.REMIND, "stretch", System.currentTimeMillis() + 7_200_000))
        val a = Robolectric.buildActivity(ScheduledTasksActivity::class.java).setup().get()
        fun find(v: View): Button? = if (v is Button && "stretch" in v.text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(a.window.decorView)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(SchedStore.all(app).none { it.id == 42 })
        assertEquals(null, find(a.window.decorView))
    }

    @Test fun recognizedCallBecomesACall() {
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.rec"; name = "com.rec.R" } })
        assertTrue(pump { ActionExecutor(app).test(GestureAction(ActionType.START_VOICE)) }.ok)
        shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("call 555 1234")) })
        assertTrue(waitFor { shadowOf(app).peekNextStartedActivity()?.data?.schemeSpecificPart == "5551234" })
    }

    @Test fun unlockDismissesTheKeyguard() {
        val km = app.getSystemService(KeyguardManager::class.java)!!
        shadowOf(km).setKeyguardLocked(true)
        assertTrue(pump { ActionExecutor(app).test(GestureAction(ActionType.SYS_UNLOCK)) }.ok)
        val i = shadowOf(app).nextStartedActivity
        assertEquals(UnlockActivity::class.java.name, i.component!!.className)
        val a = Robolectric.buildActivity(UnlockActivity::class.java, i).setup().get()
        // the system dismisses the keyguard it was asked to
        shadowOf(km).setKeyguardLocked(false)
        assertTrue(a.isFinishing)
    }
}

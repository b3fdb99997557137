package com.privarix.app.input

import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.IAccessibilityServiceConnection
import android.app.Notification
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.biometrics.BiometricManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityInteractionClient
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.core.CoreCodes
import com.privarix.app.core.FmdCore
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.repository.KeySourceMode
import com.privarix.app.edition.MaxSettingsViewModel
import com.privarix.app.engine.UiRecorder
import com.privarix.app.engine.VariableStore
import com.privarix.app.service.FingerprintPromptActivity
import com.privarix.app.service.GestureAccessibilityService
import com.privarix.app.service.GestureForegroundService
import com.privarix.app.shizuku.ShizukuKeySource
import com.privarix.app.util.DeviceStateMonitor
import com.privarix.app.util.RuleDispatcher
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import stubs.shizuku.ShizukuStandIn

/** The key-input jobs end to end: each input runs a rule that sets a variable of its own. */
@RunWith(RobolectricTestRunner::class)
class KeyInputJobsTest {
    private val app get() = RuntimeEnvironment.getApplication() as PrivaRixApp

    /** A rule for [g] that sets the variable [name] to 1, once the dispatcher knows it. */
    private fun rule(g: GestureType, name: String) {
        runBlocking {
            app.ruleRepository.save(name = name, gestureType = g.name, conditions = emptyList(),
                actions = listOf(GestureAction(ActionType.VAR_SET, param = name, extra = "1")))
        }
        assertTrue(until { RuleDispatcher.cache?.containsKey(g.name) == true })
    }

    /** Lets the main looper and the clock run until [ok] holds (at most 5 s of real time). */
    private fun until(ok: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            if (ok()) return true
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        return ok()
    }

    private fun ran(name: String) = until { VariableStore.get(name)?.value == "1" }

    private fun armed(g: GestureType) = until { RuleDispatcher.armed[0] and (1L shl CoreCodes.GESTURES.indexOf(g)) != 0L }

    @Test fun accessibilityKeysFireADoublePressRule() {
        rule(GestureType.VOLUME_UP_DOUBLE_PRESS, "a11y_double")
        assertTrue(armed(GestureType.VOLUME_UP_DOUBLE_PRESS))
        val svc = Robolectric.setupService(GestureAccessibilityService::class.java)
        val onKey = GestureAccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
            .apply { isAccessible = true }
        val t = SystemClock.uptimeMillis()
        for (i in 0..3) onKey.invoke(svc, KeyEvent(t - 400, t - 400 + i * 100L,
            if (i % 2 == 0) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0))
        assertTrue(ran("a11y_double"))
        // No native library is built: the Kotlin reference runs, and FmdCore says why.
        assertEquals(FmdCore.Engine.KOTLIN to FmdCore.Fallback.LOAD_ERROR, FmdCore.engine to FmdCore.fallback)
    }

    @Test fun shizukuGeteventLinesFireTheSameDetection() {
        rule(GestureType.VOLUME_DOWN_DOUBLE_PRESS, "shizuku_double")
        assertTrue(armed(GestureType.VOLUME_DOWN_DOUBLE_PRESS))
        ShizukuStandIn.install()
        // The key source keeps the first context of the process; here it reads this test's settings.
        ReflectionHelpers.setStaticField(ShizukuKeySource::class.java, "app", app)
        val settings = MaxSettingsViewModel(app)
        val fgs = Robolectric.buildService(GestureForegroundService::class.java).create()   // starts the key source
        try {
            assertTrue(until { ShizukuKeySource.isReading() })
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)     // getevent stamps on the uptime clock
            val now = SystemClock.uptimeMillis()
            fun line(ago: Long, v: String) = String.format(Locale.US,
                "[%8d.%06d] /dev/input/event1: EV_KEY       KEY_VOLUMEDOWN       %s", (now - ago) / 1000, (now - ago) % 1000 * 1000, v)
            ShizukuStandIn.getevent(line(400, "DOWN"), "[ 1.0] /dev/input/event1: EV_SYN SYN_REPORT 00000000",
                line(300, "UP"), line(200, "DOWN"), line(100, "UP"))
            assertTrue(ran("shizuku_double"))
            assertTrue(ShizukuKeySource.isDeliveringKeys())
            settings.setKeySourceMode(KeySourceMode.ACCESSIBILITY_ONLY)   // chosen in settings: the reader stops
            assertFalse(ShizukuKeySource.isReading())
        } finally { settings.setKeySourceMode(KeySourceMode.AUTO); fgs.destroy() }
    }

    @Test fun accessibilityServiceKeepsTheForegroundServiceWithItsNotification() {
        val a11y = Robolectric.buildService(GestureAccessibilityService::class.java).create()
        // The system's connection, handing back its copy of accessibility_service_config.
        val id = 7108
        ReflectionHelpers.setField(a11y.get(), "mConnectionId", id)
        AccessibilityInteractionClient.addConnection(id, object : IAccessibilityServiceConnection.Default() {
            override fun getServiceInfo() = AccessibilityServiceInfo() }, false)
        GestureAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y.get())
        AccessibilityInteractionClient.removeConnection(id)
        assertEquals(GestureForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val fgs = Robolectric.buildService(GestureForegroundService::class.java).create()
        val n = shadowOf(fgs.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.fg_notification_title), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(GestureForegroundService.CHANNEL_ID, n.channelId)
        assertTrue(GestureForegroundService.isRunning)
        a11y.destroy()
        assertEquals(GestureForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        fgs.destroy()
        assertFalse(GestureForegroundService.isRunning)
    }

    @Test fun faceDownGravityFiresThePostureRule() {
        rule(GestureType.INSTANT_FACE_DOWN, "face_down")
        DeviceStateMonitor.ensureStarted(app)
        // The monitor's gravity listener, fed as the sensor service would: on the monitor's handler thread.
        fun field(name: String) = DeviceStateMonitor::class.java.getDeclaredField(name).apply { isAccessible = true }.get(DeviceStateMonitor)
        val l = field("gravityListener") as SensorEventListener
        val h = field("handler") as android.os.Handler
        val s = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
        fun g(z: Float) {
            val e = SensorEventBuilder.newBuilder().setSensor(s)
                .setValues(floatArrayOf(0.2f, 0.1f, z)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build()
            val fed = java.util.concurrent.CountDownLatch(1)
            h.post { l.onSensorChanged(e); fed.countDown() }
            assertTrue(fed.await(5, TimeUnit.SECONDS))
        }
        g(9.8f)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        g(-9.8f); g(-9.7f)
        assertTrue(ran("face_down"))
    }

    @Test fun fingerprintSuccessRunsItsRules() {
        rule(GestureType.FINGERPRINT_PROMPT, "fingerprint")
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true); setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        val a = Robolectric.buildActivity(FingerprintPromptActivity::class.java).setup().get()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertTrue(ran("fingerprint"))
        assertTrue(a.isFinishing)
    }

    @Test fun accessibilityEventsTrackTheAppAndFeedTheRecorder() {
        val svc = Robolectric.setupService(GestureAccessibilityService::class.java)
        UiRecorder.start(app.packageName)
        svc.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            .apply { packageName = "com.example.mail"; className = "com.example.mail.Main" })
        svc.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED)
            .apply { packageName = "com.example.mail"; text.add("Send") })
        assertEquals("com.example.mail", DeviceStateMonitor.foregroundPackage)
        assertEquals(listOf(ActionType.OPEN_APP to "com.example.mail", ActionType.UI_INTERACTION to "Send"),
            UiRecorder.snapshot().map { it.type to it.param })
        UiRecorder.clear()
    }
}

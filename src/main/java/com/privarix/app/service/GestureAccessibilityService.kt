package com.privarix.app.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

import androidx.window.layout.WindowInfoTracker

import com.privarix.app.data.model.GestureType
import com.privarix.app.edition.Edition
import com.privarix.app.engine.SystemTriggers
import com.privarix.app.engine.UiRecorder
import com.privarix.app.input.KeyInputHub
import com.privarix.app.util.ConditionEvaluator
import com.privarix.app.util.DeviceStateMonitor
import com.privarix.app.util.RuleDispatcher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Accessibility service that passes hardware key events to KeyInputHub, tracks the
 * foreground app and the window fold state, feeds the UI recorder and starts the
 * foreground listening service.
 */
class GestureAccessibilityService : AccessibilityService() {

    // ── Lazy evaluator, created on first use ────────
    private val conditionEvaluator: Lazy<ConditionEvaluator> = lazy { ConditionEvaluator(this) }

    /**
     * The first call creates the evaluator, even before onServiceConnected.
     */
    fun conditionEvaluator(): ConditionEvaluator = conditionEvaluator.value

    /** Power-key status text from KeyInputHub. */
    fun powerStatusAr(): String = KeyInputHub.powerStatusAr(this)

    /** Volume-key status text from KeyInputHub. */
    fun volumeStatusAr(): String = KeyInputHub.volumeStatusAr(this)

    // ── Window fold state via WindowInfoTracker ───────────
    private var windowJob: Job? = null
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * instance is set before the key hub and the evaluator start.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this // register as gesture injection point
        KeyInputHub.init(this)
        conditionEvaluator.value.start()
        startWindowFoldTracking()

        // Enable key event capture from accessibility service.
        serviceInfo = serviceInfo?.apply { flags = flags or AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS }

        // Start the foreground notification service.
        startForegroundListening()

        Log.i(TAG, "connected; listening for KEYCODE_POWER + volume keys")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return

        // Forward to the optional event tap; its failures are ignored.
        try { eventTap?.invoke(event) } catch (_: Throwable) {}

        // Only window-state changes update the foreground app. A null or blank package is ignored,
        // so the last known app stays set.
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            val pkg = event.packageName?.toString()?.takeIf { it.isNotBlank() }
            if (pkg != null) {
                DeviceStateMonitor.foregroundPackage = pkg
                // elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes don't
                // affect it.
                DeviceStateMonitor.foregroundAt = SystemClock.elapsedRealtime()
                // Keyboard (IME) windows don't fire the foreground-app trigger.
                val isInputMethod = event.className?.toString()?.contains("InputMethod") == true
                if (!isInputMethod) {
                    SystemTriggers.onForegroundApp(this, pkg)
                }
            }
        }
        // Feed the UI recorder; package names are resolved to app labels.
        UiRecorder.onEvent(event) { pkg ->
            try {
                // An uninstalled or hidden package throws here, so the raw package name is used as
                // the label.
                packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
            } catch (_: Exception) { pkg }
        }
    }

    override fun onInterrupt() {
        Log.w(TAG, "interrupted")
    }

    // ── Hardware key event — handled by KeyInputHub ──────────────────────
    override fun onKeyEvent(event: KeyEvent): Boolean {
        // true consumes the key so other apps never see it; false passes it on.
        return KeyInputHub.fromAccessibility(this, event)
    }

    /** Dispatches the rules for [type] directly. */
    fun injectGesture(type: GestureType) {
        RuleDispatcher.dispatch(this, type)
    }

    private fun startWindowFoldTracking() {
        // createWindowContext requires API 30 (R), so fold tracking is skipped on older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // Stops a second collector from starting if onServiceConnected runs again before
        // onDestroy.
        if (windowJob != null) return
        try {
            // A window context is created from a display context, not from the service context.
            val dm = getSystemService(DisplayManager::class.java)
            // Without a default display there is no fold tracking. The service keeps working.
            val display = dm?.getDisplay(android.view.Display.DEFAULT_DISPLAY) ?: return
            val wc = createDisplayContext(display)
                .createWindowContext(android.view.WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, null)
            // The collector runs on the main thread until scope is cancelled in onDestroy. Because
            // of SupervisorJob, a failure here does not cancel other work in the scope.
            windowJob = scope.launch {
                try {
                    WindowInfoTracker.getOrCreate(wc)
                        .windowLayoutInfo(wc)
                        .collect { info ->
                            DeviceStateMonitor.onWindowLayoutInfo(info, WINDOW_SOURCE)
                        }
                } catch (e: Throwable) {
                    Log.w(TAG, "WindowInfoTracker unavailable in service: ${e.message}")
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "cannot create window context: ${e.message}")
        }
    }

    // Auto-start the foreground notification service.
    private fun startForegroundListening() {
        try {
            val intent = Intent(this, GestureForegroundService::class.java)
            startForegroundService(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Cannot start foreground service", e)
        }
    }

    /**
     * The evaluator is stopped only if it was created, so shutdown never builds one just to stop
     * it.
     */
    override fun onDestroy() {
        if (conditionEvaluator.isInitialized()) conditionEvaluator.value.stop()
        windowJob?.cancel(); windowJob = null
        // Clears only the fold entry this service reported under WINDOW_SOURCE.
        DeviceStateMonitor.clearWindowFold(WINDOW_SOURCE)
        DeviceStateMonitor.foregroundPackage = null
        scope.cancel()
        instance = null

        // Reset key detectors and stop the foreground service unless the edition keeps it running.
        if (!Edition.wantsForegroundService(this)) {
            KeyInputHub.resetDetectors()
            stopService(Intent(this, GestureForegroundService::class.java))
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "GestureA11y"
        /**
         * This resource id is the source key passed with every fold update and to clearWindowFold.
         */
        private val WINDOW_SOURCE = com.privarix.app.R.string.fold_win_service

        /** Singleton reference set in onServiceConnected. */
        @Volatile var instance: GestureAccessibilityService? = null
            /**
             * Only this service assigns it: set on connect, cleared on destroy.
             */
            private set

        /** Optional listener that receives every accessibility event. */
        @Volatile var eventTap: ((AccessibilityEvent) -> Unit)? = null
    }
}

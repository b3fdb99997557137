/*
 * Turns posture and fold-angle readings into instant gesture dispatches. onPosture and onFold map
 * an UNKNOWN code to -1 and feed the state into one of two FmdCore instant engines, and each
 * engine writes its verdict into the shared out array. handle reads that array and reschedules the
 * matching tick runnable for the engine's next deadline. It then either dispatches the gesture
 * through RuleDispatcher or records a cooldown note for statusText. Until start runs, the engines
 * are null and both entry points return without effect.
 */
package com.privarix.app.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.SystemClock
import android.util.Log

import com.privarix.app.R
import com.privarix.app.core.FmdCore
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.repository.InstantTriggerPrefs

/**
 * 瞬间触发接线层（事件驱动：姿态表/合盖角 → FmdCore.InstantEngine → RuleDispatcher）。
 */
object InstantTriggers {

    private const val TAG = "InstantTriggers"
    private const val POSTURE_MASK = 63 // FACE_UP|FACE_DOWN|PORTRAIT|UPSIDE_DOWN|LANDSCAPE_LEFT|LANDSCAPE_RIGHT
    private const val FOLD_MASK = 7     // OPEN|HALF_OPEN|CLOSED
    private const val POSTURE_STALE_MS = 1000L // 重力读数过旧 → 按 UNKNOWN 处理

    private lateinit var app: Context
    private lateinit var prefs: InstantTriggerPrefs
    private var handler: Handler? = null
    private var posture: FmdCore.InstantEngine? = null
    private var fold: FmdCore.InstantEngine? = null
    @Volatile private var enabled = true
    /**
     * Result buffer reused by both engines and rewritten on every observe or tick. Index 0 is the
     * resulting state code, 1 is the next deadline on the elapsedRealtime clock (negative for
     * none), and 2 is the outcome, where handle acts on 2 (fire) and 3 (cooldown).
     */
    private val out = LongArray(3)
    /**
     * Last known posture and fold codes, -1 until one arrives; an UNKNOWN reading leaves the
     * previous value in place, so a cooldown note can still name a real state.
     */
    private var lastPosture = -1
    private var lastFold = -1
    /**
     * Stored as a lazily resolved string so statusText renders it in whatever language is selected
     * when it is read.
     */
    @Volatile private var lastEvent: ((Context) -> String)? = null
    @Volatile private var lastEventAt = ""

    fun start(context: Context, h: Handler) {
        app = context.applicationContext
        prefs = InstantTriggerPrefs(app).also { it.register(prefListener) }
        handler = h
        posture = FmdCore.newInstant()
        fold = FmdCore.newInstant()
        enabled = prefs.enabled
        Log.i(TAG, "started engine=${FmdCore.engine} enabled=$enabled")
    }

    private fun applyEnabled() {
        val e = prefs.enabled
        if (e == enabled) return
        enabled = e
        // Drop pending ticks so no deadline scheduled under the old setting runs after the switch.
        handler?.removeCallbacks(postureTick)
        handler?.removeCallbacks(foldTick)
        posture?.reset(); fold?.reset() // 开关切换：重置两个引擎
    }

    /**
     * Posting makes applyEnabled run on the handler, the same one the tick runnables are posted
     * to.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "enabled") handler?.post { applyEnabled() }
    }

    private val postureTick = Runnable {
        // A gravity reading older than one second is fed as UNKNOWN (7 becomes -1), so the engine
        // treats the posture as lost instead of holding the stale one.
        if (DeviceStateMonitor.gravityAgeMs() > POSTURE_STALE_MS) onPosture(7) // inst_unknown
        else tick(posture, ::postureGesture)
    }
    private val foldTick = Runnable { tick(fold, ::foldGesture) }

    /** 姿态变化入口。code：0 FACE_UP 1 FACE_DOWN 2 PORTRAIT 3 UPSIDE_DOWN 4 LANDSCAPE_LEFT 5 LANDSCAPE_RIGHT，7 UNKNOWN → -1。 */
    fun onPosture(code: Int) {
        // For example, code 7 becomes -1 and code 4 stays 4.
        val s = if (code == 7) -1 else code
        if (s >= 0) lastPosture = s
        feed(posture, s, POSTURE_MASK, postureTick, ::postureGesture)
    }
    /** 合盖角入口。code：0 OPEN 1 HALF_OPEN 2 CLOSED，3 UNKNOWN → -1。 */
    fun onFold(code: Int) {
        val s = if (code == 3) -1 else code
        if (s >= 0) lastFold = s
        feed(fold, s, FOLD_MASK, foldTick, ::foldGesture)
    }

    private fun feed(m: FmdCore.InstantEngine?, state: Int, mask: Int, tickR: Runnable, map: (Int) -> GestureType?) {
        m ?: return
        if (!enabled) return
        m.observe(state, SystemClock.elapsedRealtime(), prefs.dwellMs, prefs.cooldownMs, mask, out)
        // The engine's identity decides which last known state is handed on for a cooldown note.
        handle(out, tickR, map, if (m === posture) lastPosture else lastFold)
    }

    private fun tick(m: FmdCore.InstantEngine?, map: (Int) -> GestureType?) {
        m ?: return
        if (!enabled) return
        m.tick(SystemClock.elapsedRealtime(), prefs.dwellMs, prefs.cooldownMs,
               if (m === posture) POSTURE_MASK else FOLD_MASK, out)
        handle(out, if (m === posture) postureTick else foldTick, map, if (m === posture) lastPosture else lastFold)
    }

    private fun handle(o: LongArray, tickR: Runnable, map: (Int) -> GestureType?, observed: Int) {
        val h = handler ?: return
        h.removeCallbacks(tickR)
        // Re-arm the tick 5 ms past the deadline: deadline 10000 with now 9200 gives 805 ms, and a
        // deadline already passed gives 5 ms.
        if (o[1] >= 0) h.postDelayed(tickR, (o[1] - SystemClock.elapsedRealtime()).coerceAtLeast(0) + 5)
        val g = map(o[0].toInt())
        when (o[2]) {
            // Fire only when the reported code maps to a gesture; -1 and other unmapped codes
            // dispatch nothing.
            2L -> if (g != null) {
                lastEvent = txt(R.string.inst_res_fired, txt(g.stateRes))
                lastEventAt = DispatchLog.now()
                RuleDispatcher.dispatch(app, g, true)
            }
            3L -> // 冷却中：只记录当前观测状态，不派发
                map(observed)?.let {
                    lastEvent = txt(R.string.inst_res_cooldown, txt(it.stateRes))
                    lastEventAt = DispatchLog.now()
                }
        }
    }

    private fun postureGesture(code: Int): GestureType? = when (code) {
        0 -> GestureType.INSTANT_FACE_UP;   1 -> GestureType.INSTANT_FACE_DOWN
        2 -> GestureType.INSTANT_PORTRAIT;  3 -> GestureType.INSTANT_UPSIDE_DOWN
        4 -> GestureType.INSTANT_LANDSCAPE_LEFT; 5 -> GestureType.INSTANT_LANDSCAPE_RIGHT
        else -> null
    }

    private fun foldGesture(code: Int): GestureType? = when (code) {
        0 -> GestureType.INSTANT_FOLD_OPEN
        1 -> GestureType.INSTANT_FOLD_HALF_OPEN
        2 -> GestureType.INSTANT_FOLD_CLOSED
        else -> null
    }

    fun statusText(context: Context): String {
        val c = L10n.ctx(context)
        // When switched off, the off label replaces the last event; before start the prefs check
        // is skipped and the last event is shown.
        if (::prefs.isInitialized && !prefs.enabled) return c.getString(R.string.instant_status,
            c.getString(DeviceStateMonitor.posture().labelRes),
            c.getString(DeviceStateMonitor.foldReading().state.labelRes),
            c.getString(R.string.instant_status_off))
        val ev = lastEvent
        val last = if (ev == null) c.getString(R.string.instant_status_none)
                   else c.getString(R.string.with_time, ev(c), lastEventAt)
        return c.getString(R.string.instant_status,
            c.getString(DeviceStateMonitor.posture().labelRes),
            c.getString(DeviceStateMonitor.foldReading().state.labelRes),
            last)
    }
}

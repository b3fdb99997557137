package com.privarix.app.lightning

import android.content.Context
import android.graphics.Rect
import android.media.AudioManager
import android.os.BatteryManager
import android.view.accessibility.AccessibilityNodeInfo
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.service.GestureAccessibilityService
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class LightningTools(
    internal val context: Context,
    private val PLAIN_ROLES: Set<String>,
) {

    // ===================== System controls ======================

    private suspend fun level(v: Int, label: String): JsonObject {
        // The action and the message both use the clamped percent, so a request of 150 reports
        // 100.
        val a = GestureAction(ActionType.SYS_BRIGHTNESS, value = "LEVEL", percent = v.coerceIn(0, 100))
        return run(a, s(R.string.lt_level_set, label, v.coerceIn(0, 100)))
    }

    private suspend fun volume(c: LtCall): JsonObject {
        val s = c.str("stream").uppercase()
        // An unknown or blank stream name falls back to MEDIA.
        val st = s.takeIf { it in setOf("RING", "MEDIA", "ALARM", "NOTIFICATION", "CALL") } ?: "MEDIA"
        // With no explicit level, the current volume is moved by 20 points. Any value of change
        // other than "down" raises it.
        val pct = c.int("level") ?: run {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val stream = when (st) {
                "ALARM" -> AudioManager.STREAM_ALARM; "NOTIFICATION" -> AudioManager.STREAM_NOTIFICATION
                "RING" -> AudioManager.STREAM_RING; "CALL" -> AudioManager.STREAM_VOICE_CALL; else -> AudioManager.STREAM_MUSIC
            }
            // The floor of 1 avoids a division by zero when a stream reports no steps. For
            // example, a max of 15 and a current of 9 give 9*100/15 = 60%, and one step up makes
            // 80%.
            val max = am.getStreamMaxVolume(stream).coerceAtLeast(1)
            val cur = am.getStreamVolume(stream) * 100 / max
            (cur + if (c.str("change") == "down") -20 else 20).coerceIn(0, 100)
        }
        val a = GestureAction(ActionType.SOUND_VOLUME, value = st, percent = pct.coerceIn(0, 100))
        return run(a, s(R.string.lt_level_set, s(R.string.lt_n_volume), pct.coerceIn(0, 100)))
    }

    private suspend fun flash(state: String): JsonObject {
        return withContext(Dispatchers.Main) {
            // Any state other than exactly "off" turns the flash on.
            val on = state != "off"
            val r = FlashController.set(context, on)
            if (r.isSuccess) Lt.ok(s(if (on) R.string.lt_flash_on else R.string.lt_flash_off))
            else Lt.fail(r.exceptionOrNull()?.message ?: s(R.string.lt_err_no_flash))
        }
    }

    private fun battery(): JsonObject {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val charging = bm.isCharging
        return Lt.ok(s(if (charging) R.string.lt_battery_charging else R.string.lt_battery_is, pct))
    }

    // ===================== GUI control (accessibility) =====================

    /** The element that actually receives the click: the nearest clickable ancestor (or self). */
    internal fun clickableOf(n: AccessibilityNodeInfo?): AccessibilityNodeInfo? {
        var cur = n
        var depth = 0
        // The climb checks the node and at most five ancestors. If none of them can be clicked,
        // long-clicked or checked, the result is null.
        while (cur != null && depth < 6) {
            if (cur.isClickable || cur.isLongClickable || cur.isCheckable) return cur
            // A failing parent lookup ends the climb as if the root had been reached.
            cur = try { cur.parent } catch (_: Exception) { null }
            depth++
        }
        return null
    }

    /** All labelled elements in the foreground UI, taken from every window, excluding our own app. */
    internal fun screenElements(svc: GestureAccessibilityService): List<UiEl> {
        val own = svc.packageName
        val out = mutableListOf<UiEl>()
        LtScreen.withAllViews {
            fun walk(n: AccessibilityNodeInfo?) {
                if (n == null) return
                val pkg = n.packageName?.toString()
                // Returning here skips the whole subtree, so nothing under our own package is
                // listed.
                if (pkg == own) return          // keep our own UI out
                val name = n.text?.toString()?.trim().orEmpty()
                // Visible text wins over contentDescription. Nodes with neither are not listed,
                // but their children are still walked.
                val label = name.ifBlank { n.contentDescription?.toString()?.trim().orEmpty() }
                if (label.isNotBlank()) {
                    val ka = n.isClickable || n.isLongClickable || n.isCheckable
                    out += UiEl(node = n, label = label,
                        role = n.className?.toString()?.substringAfterLast('.').orEmpty(),
                        clickable = ka, onScreen = n.isVisibleToUser)
                }
                for (i in 0 until n.childCount) walk(n.getChild(i))
            }
            GestureAccessibilityService.instance?.windows?.forEach { walk(it.root) }
        }
        return out
    }

    private fun describe(e: UiEl): String {
        val name = e.label
        val bits = mutableListOf<String>()
        if (e.role.isNotEmpty() && e.role !in PLAIN_ROLES) bits += e.role
        if (!e.onScreen) bits += "off-screen"
        val tag = if (bits.isEmpty()) "" else " [" + bits.joinToString(", ") + "]"
        return name + tag
    }

    internal fun listElements(filter: String): JsonObject {
        val svc = GestureAccessibilityService.instance ?: return Lt.fail(s(R.string.ui_err_service_off))
        // Deduping on label plus visibility lets one label appear twice, once on screen and once
        // off screen.
        val items = screenElements(svc).distinctBy { it.label + "|" + it.onScreen }
        // Ranked matching so the answer leads with the closest entries; a blank filter keeps all of them.
        val kept = if (filter.isBlank()) items else LtUiMatch.top(filter, items, 40) { e -> listOf(e.label) }
        // Show on-screen items first; off-screen ones only fill spare room.
        val arr = JsonArray()
        // False sorts before true, so on-screen items lead. The stable sort keeps the match
        // ranking within each group.
        kept.sortedBy { !it.onScreen }
            .take(800).forEach { arr.add(describe(it)) }
        // The count reports every kept item, even when the list is cut at 800.
        return Lt.ok(s(R.string.lt_ui_count, kept.size), arr)
    }

    /** The element list a GUI-reading answer cites: the clickable elements closest to [near],
     *  then clickable on-screen elements, deduped by label. */
    internal fun elementsJson(els: List<UiEl>, near: String): JsonArray {
        val arr = JsonArray()
        // Up to 15 ranked matches come first, so distinctBy keeps them over the later on-screen
        // copies. The result has at most 50 entries.
        val matched = LtUiMatch.top(near, els.filter { it.clickable }, 15) { e -> listOf(e.label) }
        (matched + els.filter { it.onScreen && it.clickable }.take(45)).distinctBy { it.label }
            .take(50).forEach { arr.add(describe(it)) }
        return arr
    }

    /** Bring [node] into view before it is pressed, because an element that is off screen can't be
     *  tapped.
     *
     *  First asks the element itself (ACTION_SHOW_ON_SCREEN); if that does not help, walks to the
     *  nearest scrollable ancestor and scrolls it. Returns fast in the common on-screen case. */
    internal suspend fun bringOnScreen(node: AccessibilityNodeInfo) {
        if (node.isVisibleToUser) return
        try { node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN.id) } catch (_: Exception) { }
        // The node holds a snapshot, so it is refreshed after the action has had time to take
        // effect.
        delay(200); try { node.refresh() } catch (_: Exception) { }
        if (node.isVisibleToUser) return
        val scrollable = generateSequence(try { node.parent } catch (_: Exception) { null }) {
            try { it.parent } catch (_: Exception) { null }
        }.firstOrNull { it.isScrollable } ?: return
        // Try forward then backward so we reach it whichever way the list scrolls.
        for (action in listOf(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) {
            // Each direction gets at most six attempts, with visibility checked after every
            // scroll.
            repeat(6) {
                if (!scrollable.performAction(action)) return@repeat
                delay(200); try { node.refresh() } catch (_: Exception) { }
                if (node.isVisibleToUser) return
            }
        }
    }

    /** Scroll the biggest scrollable container on screen in the given direction. Returns false
     *  if there is nothing scrollable or the scroll fails. */
    internal fun scrollBiggest(els: List<UiEl>, back: Boolean = false): Boolean {
        val r = Rect()
        // A shared Rect is reused for each area calculation. Containers are found by climbing from
        // each element to its nearest scrollable node, which can be the node itself.
        val big = els.asSequence()
            .filter { it.clickable || it.node.isScrollable }
            .mapNotNull { e -> generateSequence(e.node) { runCatching { it.parent }.getOrNull() }
                .firstOrNull { it.isScrollable } }
            .distinct().toList().maxByOrNull { it.getBoundsInScreen(r); r.width() * r.height() } ?: return false
        return try {
            // forward scrolls DOWN/advances toward off-screen items; backward scrolls up/back.
            val act = if (back) AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD else AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
            // When a forward scroll fails, a backward scroll is tried. A failed backward scroll is
            // not retried forward.
            big.performAction(act) || (!back && big.performAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD))
        } catch (_: Exception) { false }
    }

    private suspend fun tap(text: String, longPress: Boolean): JsonObject {
        return withContext(Dispatchers.Default) {
            val svc = GestureAccessibilityService.instance
                ?: return@withContext Lt.fail(s(R.string.ui_err_service_off))
            val els = screenElements(svc)
            // Only an exact label match counts, and the first one in window order is used.
            val hit = els.firstOrNull { it.label == text }
                ?: return@withContext Lt.fail(LtUiResolve.notFound("tap/long_press", text, els))
            press(svc, hit, longPress)
        }
    }

    /** Perform the press on one specific element. */
    internal suspend fun press(svc: GestureAccessibilityService, e: UiEl, longPress: Boolean): JsonObject {
        val okText = s(if (longPress) R.string.lt_long_pressed else R.string.lt_tapped, e.label)
        // Resolve the real clickable target via the nearest clickable ancestor.
        val target = clickableOf(e.node) ?: e.node
        bringOnScreen(target)          // an off-screen element can't be tapped — scroll it in first
        val action = if (longPress) AccessibilityNodeInfo.ACTION_LONG_CLICK else AccessibilityNodeInfo.ACTION_CLICK
        // An exception from the action counts as a failed press and leads to the fallback.
        if (try { target.performAction(action) } catch (_: Exception) { false }) {
            return Lt.ok(okText)
        }
        // Fall back to a text-targeted UI interaction if the direct action fails.
        val a = GestureAction(ActionType.UI_INTERACTION,
            target = e.label, value = if (longPress) "LONG_CLICK" else "CLICK", st = "TEXT", durationMs = 1500L)
        return run(a, okText)
    }
}

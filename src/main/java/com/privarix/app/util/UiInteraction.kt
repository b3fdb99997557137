package com.privarix.app.util

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Context
import android.graphics.Path
import android.graphics.Rect
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import androidx.annotation.StringRes
import com.privarix.app.R
import com.privarix.app.data.model.GestureAction
import com.privarix.app.service.GestureAccessibilityService
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * UI_INTERACTION through the accessibility service: finds an element by its text (target TEXT)
 * or takes the focused one (target FOCUS), waiting up to [timeout], then clicks, long-clicks,
 * types into, scrolls, reads or just waits for it (mode).
 */
object UiInteraction {

    const val DEFAULT_TIMEOUT_MS = 5000L
    private const val POLL_MS = 250L

    @StringRes
    fun modeLabel(mode: String?): Int = when (mode) {
        "LONG_CLICK" -> R.string.ui_long_click
        "TYPE" -> R.string.ui_type
        "SCROLL_FWD" -> R.string.ui_scroll_fwd
        "SCROLL_BACK" -> R.string.ui_scroll_back
        "READ_TEXT" -> R.string.ui_read_text
        "WAIT" -> R.string.ui_wait_element
        else -> R.string.ui_click
    }

    fun isText(a: GestureAction): Boolean = a.target == "TEXT"

    /** How long the element is waited for, in ms (0..60 s). */
    fun timeout(a: GestureAction): Long = (a.timeoutMs ?: DEFAULT_TIMEOUT_MS).coerceIn(0L, 60_000L)

    private fun s(c: Context, id: Int, vararg x: Any) = L10n.str(c, id, *x)
    private fun fail(c: Context, id: Int, vararg x: Any) = ActionOutcome(false, s(c, id, *x))
    private fun ok(c: Context, id: Int, vararg x: Any) = ActionOutcome(true, s(c, id, *x))

    suspend fun perform(c: Context, a: GestureAction): ActionOutcome {
        val svc = GestureAccessibilityService.instance ?: return fail(c, R.string.ui_err_service_off)
        val text = a.param.trim()
        if (isText(a) && text.isEmpty()) return fail(c, R.string.ui_err_no_text)
        // Poll until the element shows up or the timeout passes; at least one look is taken.
        val deadline = System.currentTimeMillis() + timeout(a)
        var node: AccessibilityNodeInfo?
        while (true) {
            node = if (isText(a)) findText(svc, text) else focused(svc)
            if (node != null || System.currentTimeMillis() >= deadline) break
            delay(POLL_MS)
        }
        val n = node ?: return if (isText(a)) fail(c, R.string.ui_err_not_found, text)
                               else fail(c, R.string.ui_err_no_focus)
        if (!isText(a) && n.packageName?.toString() == c.packageName) return fail(c, R.string.ui_err_focus_own_app)
        val label = labelOf(n).ifEmpty { text }
        return when (a.mode) {
            "WAIT" -> ok(c, R.string.ui_wait_found, label)
            "READ_TEXT" -> {
                val name = a.extra?.trim().orEmpty()
                ActionOutcome(true, s(c, R.string.ui_read_done, label.take(80)),
                    if (name.isEmpty()) emptyMap() else mapOf(name to label))
            }
            "TYPE" -> {
                if (!n.isEditable) return fail(c, R.string.ui_err_not_editable)
                val typed = a.extra.orEmpty()
                val args = Bundle().apply {
                    putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, typed)
                }
                if (n.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) ok(c, R.string.ui_typed, typed)
                else fail(c, R.string.ui_err_type_failed)
            }
            "SCROLL_FWD", "SCROLL_BACK" -> {
                // The element itself or its nearest scrollable ancestor.
                val box = generateSequence(n) { it.parent }.firstOrNull { it.isScrollable }
                    ?: return fail(c, R.string.ui_err_not_scrollable)
                val act = if (a.mode == "SCROLL_BACK") AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
                          else AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                if (box.performAction(act)) ok(c, R.string.ui_scrolled, label)
                else fail(c, R.string.ui_err_not_scrollable)
            }
            else -> press(c, svc, n, label, a.mode == "LONG_CLICK")
        }
    }

    /** Click on the element, then on its nearest clickable ancestor, then a tap on its bounds. */
    private suspend fun press(c: Context, svc: AccessibilityService, n: AccessibilityNodeInfo,
                              label: String, long: Boolean): ActionOutcome {
        val act = if (long) AccessibilityNodeInfo.ACTION_LONG_CLICK else AccessibilityNodeInfo.ACTION_CLICK
        if (n.performAction(act)) return ok(c, R.string.ui_done_direct, label)
        val parent = generateSequence(n.parent) { it.parent }
            .firstOrNull { if (long) it.isLongClickable else it.isClickable }
        if (parent != null && parent.performAction(act)) return ok(c, R.string.ui_done_parent, label)
        val r = Rect().also { n.getBoundsInScreen(it) }
        if (r.isEmpty) return fail(c, R.string.ui_err_no_bounds)
        val p = Path().apply { moveTo(r.exactCenterX(), r.exactCenterY()) }
        return if (gesture(svc, p, if (long) 800L else 60L)) ok(c, R.string.ui_done_gesture, label)
               else fail(c, R.string.ui_err_gesture)
    }

    /** Runs one stroke and waits for the system to report it completed. */
    internal suspend fun gesture(svc: AccessibilityService, path: Path, durationMs: Long): Boolean =
        suspendCancellableCoroutine { cont ->
            val g = GestureDescription.Builder()
                .addStroke(GestureDescription.StrokeDescription(path, 0, durationMs.coerceAtLeast(1L))).build()
            val cb = object : AccessibilityService.GestureResultCallback() {
                override fun onCompleted(d: GestureDescription?) { if (cont.isActive) cont.resume(true) }
                override fun onCancelled(d: GestureDescription?) { if (cont.isActive) cont.resume(false) }
            }
            if (!svc.dispatchGesture(g, cb, null) && cont.isActive) cont.resume(false)
        }

    private fun labelOf(n: AccessibilityNodeInfo): String =
        (n.text ?: n.contentDescription)?.toString()?.trim().orEmpty()

    /** Window roots other than this app's own, the active window as a fallback. */
    internal fun roots(svc: AccessibilityService): List<AccessibilityNodeInfo> =
        (try { svc.windows.mapNotNull { it.root } } catch (_: Exception) { emptyList() })
            .ifEmpty { listOfNotNull(svc.rootInActiveWindow) }
            .filter { it.packageName?.toString() != svc.packageName }

    /** An element whose text or description equals [text] (ignoring case), else one containing it. */
    internal fun findText(svc: AccessibilityService, text: String): AccessibilityNodeInfo? {
        var partial: AccessibilityNodeInfo? = null
        for (root in roots(svc)) {
            val q = ArrayDeque(listOf(root))
            var seen = 0
            while (q.isNotEmpty() && seen++ < 5000) {
                val n = q.removeFirst()
                val names = listOfNotNull(n.text, n.contentDescription).map { it.toString().trim() }
                if (names.any { it.equals(text, ignoreCase = true) }) return n
                if (partial == null && names.any { it.contains(text, ignoreCase = true) }) partial = n
                for (i in 0 until n.childCount) n.getChild(i)?.let { q.add(it) }
            }
        }
        return partial
    }

    private fun focused(svc: AccessibilityService): AccessibilityNodeInfo? =
        svc.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY) ?: svc.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
}

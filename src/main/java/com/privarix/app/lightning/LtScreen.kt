package com.privarix.app.lightning

import android.accessibilityservice.AccessibilityServiceInfo
import android.os.Build
import android.os.SystemClock
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.privarix.app.service.GestureAccessibilityService
import kotlinx.coroutines.delay

object LtScreen {

    data class Win(val id: Int, val type: Int, val layer: Int, val active: Boolean, val focused: Boolean, val pkg: String)
    data class Item(val label: String, val role: String, val onScreen: Boolean, val clickable: Boolean, val scrollable: Boolean)

    /**
     * The main window is the active application window, else the focused one, else the
     * highest-layer one not from own package. With no application window at all, only the active
     * windows' ids are returned, with no overlays.
     */
    fun choose(ws: List<Win>, own: String): List<Int> {
        val main = ws.firstOrNull { it.active && it.type == AccessibilityWindowInfo.TYPE_APPLICATION }
            ?: ws.firstOrNull { it.focused && it.type == AccessibilityWindowInfo.TYPE_APPLICATION }
            ?: ws.filter { it.type == AccessibilityWindowInfo.TYPE_APPLICATION && it.pkg != own }.maxByOrNull { it.layer }
            ?: return ws.filter { it.active }.map { it.id }
        /**
         * Overlays are system, keyboard or app windows above main, excluding own package. They are
         * listed top-most first, after main.
         */
        val over = ws.filter {
            it.id != main.id && it.layer > main.layer && it.pkg != own &&
                (it.type == AccessibilityWindowInfo.TYPE_SYSTEM ||
                 it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD ||
                 it.type == AccessibilityWindowInfo.TYPE_APPLICATION)
        }.sortedByDescending { it.layer }.map { it.id }
        return listOf(main.id) + over
    }

    fun format(app: String, items: List<Item>, budget: Int): String {
        val sb = StringBuilder(if (app.isNotBlank()) "App: $app\n" else "")
        var shown = 0; var below = 0
        val seen = HashSet<String>()
        for (it in items) {
            // Duplicates collapse only when visibility matches too, so one label seen on and off
            // screen is kept twice.
            val key = "${it.label}|${it.onScreen}"
            if (!seen.add(key)) continue
            val pre = if (it.clickable && it.role.contains("Button")) "[button] "
                      else if (it.clickable) "[item] " else ""
            val line = "$pre${it.label.take(300)}${if (!it.onScreen) " [below]" else ""}\n"
            // Skips rather than stops, so a later, shorter line can still fit. The header counts
            // against the budget.
            if (sb.length + line.length > budget) { below++ ; continue }
            sb.append(line); shown++
        }
        if (below > 0) sb.append("... $below more items (call list_screen_elements with a filter to see them)\n")
        return sb.toString()
    }

    private fun svc() = GestureAccessibilityService.instance

    fun roots(): List<AccessibilityNodeInfo> {
        val s = svc() ?: return emptyList()
        val wins = try { s.windows } catch (_: Exception) { emptyList() }
        val meta = wins.map { w -> Win(w.id, w.type, w.layer, w.isActive, w.isFocused,
            try { w.root?.packageName?.toString() ?: "" } catch (_: Exception) { "" }) }
        val list = choose(meta, s.packageName).mapNotNull { id ->
            wins.firstOrNull { it.id == id }?.let { w -> try { w.root } catch (_: Exception) { null } }
        }
        if (list.isNotEmpty()) return list
        return listOfNotNull(try { s.rootInActiveWindow } catch (_: Exception) { null })
    }

    // Turns on FLAG_INCLUDE_NOT_IMPORTANT_VIEWS only while the block runs, then restores the flag.
    fun <T> withAllViews(block: () -> T): T {
        val s = svc() ?: return block()
        val info = try { s.serviceInfo } catch (_: Exception) { null }
        // With no serviceInfo the comparison null != 0 is true, so the flag is never touched.
        val had = info?.flags?.and(AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS) != 0
        // Only a flag this call set is cleared afterwards, so a flag already configured stays on.
        if (info != null && !had) try { info.flags = info.flags or AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS; s.setServiceInfo(info) } catch (_: Exception) {}
        try { return block() } finally {
            if (info != null && !had) try { info.flags = info.flags and AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS.inv(); s.setServiceInfo(info) } catch (_: Exception) {}
        }
    }

    // Bounded BFS over all roots; stops after 60,000 visited nodes in total.
    fun walk(roots: List<AccessibilityNodeInfo>, visit: (AccessibilityNodeInfo) -> Unit) {
        var n = 0
        for (root in roots) {
            val q = ArrayDeque<AccessibilityNodeInfo>(); q.add(root)
            // n is shared across roots, so once 60,000 is reached the later roots are not visited
            // at all.
            while (q.isNotEmpty() && n < 60_000) {
                // A failing visitor skips only that node; its children are still queued.
                val x = q.removeFirst(); n++
                try { visit(x) } catch (_: Exception) {}
                for (i in 0 until (try { x.childCount } catch (_: Exception) { 0 })) {
                    try { x.getChild(i)?.let { q.add(it) } } catch (_: Exception) {}
                }
            }
        }
    }

    // Every distinct readable label for a node: text + content-desc + hint, deduped.
    fun names(n: AccessibilityNodeInfo): List<String> {
        val out = ArrayList<String>(3)
        n.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { out.add(it) }
        n.contentDescription?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { out.add(it) }
        n.hintText?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { out.add(it) }
        return out.distinct()
    }

    internal fun clickable(n: AccessibilityNodeInfo): Boolean {
        // Clickable if the node or one of its nearest five ancestors is clickable.
        var x: AccessibilityNodeInfo? = n; var d = 0
        while (x != null && d < 6) { if (x.isClickable) return true; x = try { x.parent } catch (_: Exception) { null }; d++ }
        return false
    }

    // Labelled, deduped, budgeted screen dump; password fields are skipped.
    fun text(budget: Int = 20000): String = withAllViews {
        val rs = roots()
        val items = ArrayList<Item>()
        walk(rs) { n ->
            if (n.isPassword) return@walk
            // stateDescription exists from API 30; older levels get no state suffix.
            val st = if (Build.VERSION.SDK_INT >= 30) n.stateDescription?.toString()?.trim() ?: "" else ""
            // A node with both text and hint yields two items.
            for (l in names(n)) {
                val label = if (st.isNotEmpty()) "$l ($st)" else l
                items.add(Item(label, n.className?.toString()?.substringAfterLast('.') ?: "",
                    n.isVisibleToUser, clickable(n), n.isScrollable))
            }
        }
        // The app name comes from the first root, which choose makes the main window.
        format(rs.firstOrNull()?.packageName?.toString() ?: "", items, budget)
    }

    // Per-root fingerprint: package, window id, child count and the first child's first name
    // (or its child count when it has no name).
    fun signature(): String = try {
        // Any failure yields "", which differs from a non-empty earlier signature and so counts as
        // a change.
        roots().joinToString("|") { r ->
            "${r.packageName ?: ""}:${r.windowId}:${r.childCount}:" + (r.getChild(0)?.let { names(it).firstOrNull() ?: it.childCount.toString() } ?: "")
        }
    } catch (_: Exception) { "" }

    /**
     * Polls every 60 ms until the signature differs or maxMs passes; on timeout it returns without
     * any signal.
     */
    suspend fun waitChange(before: String, maxMs: Long) {
        val deadline = SystemClock.uptimeMillis() + maxMs
        while (SystemClock.uptimeMillis() < deadline) {
            delay(60)
            if (signature() != before) { delay(150); return }
        }
    }
}

package com.privarix.app.lightning

import android.view.accessibility.AccessibilityNodeInfo
import com.privarix.app.lightning.LightningTools.UiEl

/** Nearest scrollable node at or above the element, looking at most 8 levels up. */
internal fun scrollableAncestor(e: UiEl): AccessibilityNodeInfo? {
                var c: AccessibilityNodeInfo? = e.node; var d = 0
                // After 8 steps it returns the node reached, and a parent lookup that throws
                // yields null.
                while (c != null && !c.isScrollable && d < 8) { c = try { c.parent } catch (_: Exception) { null }; d++ }
                return c
}

/*
 * Turns one accessibility node into UiEl entries in out, one for each distinct non-empty label of
 * at most 160 characters. Each entry carries the node, its package, visibility, clickability,
 * short class name and own-app flag. A node can be editable without being clickable.
 */
package com.privarix.app.lightning

import android.os.Build
import android.view.accessibility.AccessibilityNodeInfo
import com.privarix.app.lightning.LightningTools.UiEl

internal fun LightningTools.screenElementVisit(
        own: String,
        out: ArrayList<UiEl>,
        n: AccessibilityNodeInfo
) {
            val pkg = n.packageName?.toString() ?: ""
            val isOwn = pkg == own
            val clickable = clickableOf(n) != null || n.isEditable
            // Own-app nodes are only kept when they can be acted on.
            if (!(isOwn && !clickable)) {
                val cls = n.className?.toString()?.substringAfterLast('.') ?: ""
                val labels = LtScreen.names(n).toMutableList()
                // From API 30, the state text is added as a new label after the first one, for
                // example "Wi-Fi" plus "On" gives "Wi-Fi On".
                if (Build.VERSION.SDK_INT >= 30) n.stateDescription?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { s -> if (labels.isNotEmpty()) labels.add(labels[0] + " " + s) }
                n.viewIdResourceName?.let { idn ->
                    val short = idn.substringAfter(":id/")
                    // An id with no ":id/" is kept whole; its length must be 3 to 60.
                    if (short.length in 3..60) labels.add(short)
                }
                for (lab in labels.distinct())
                    if (lab.isNotEmpty() && lab.length <= 160)
                        out.add(UiEl(lab, pkg, n, n.isVisibleToUser, clickable, cls, isOwn))
            }
}

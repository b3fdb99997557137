package com.privarix.app.util

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.accessibility.AccessibilityNodeInfo
import com.privarix.app.R
import com.privarix.app.service.GestureAccessibilityService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * YT_PLAY: searches YouTube for a title (optionally by a channel) and taps the first result that
 * names it, through the accessibility service. Without the YouTube app the search opens on the web.
 */
object YouTubePlay {

    private const val YT_PKG = "com.google.android.youtube"
    private const val WAIT_MS = 8000L

    /** "title|channel" → (title, channel); the channel is "" when absent. */
    fun splitParam(param: String): Pair<String, String> =
        param.substringBefore('|').trim() to param.substringAfter('|', "").trim()

    suspend fun play(c: Context, query: String, channel: String): ActionOutcome {
        val title = query.trim()
        if (title.isEmpty()) return ActionOutcome(false, L10n.str(c, R.string.yt_empty))
        val q = listOf(title, channel.trim()).filter { it.isNotEmpty() }.joinToString(" ")
        if (c.packageManager.getLaunchIntentForPackage(YT_PKG) == null) {
            val web = Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(q)))
            withContext(Dispatchers.Main) { c.startActivity(web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            return ActionOutcome(true, L10n.str(c, R.string.yt_web, title))
        }
        val search = Intent(Intent.ACTION_SEARCH).setPackage(YT_PKG).putExtra(SearchManager.QUERY, q)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        withContext(Dispatchers.Main) { c.startActivity(search) }
        val svc = GestureAccessibilityService.instance
            ?: return ActionOutcome(false, L10n.str(c, R.string.yt_no_service))
        // The results load after the search opens: look for a result naming the title (and the
        // channel when one is given) until the wait runs out.
        val deadline = System.currentTimeMillis() + WAIT_MS
        while (System.currentTimeMillis() < deadline) {
            val hit = UiInteraction.roots(svc).filter { it.packageName?.toString() == YT_PKG }
                .firstNotNullOfOrNull { find(it, title, channel.trim()) }
            if (hit != null) {
                val target = generateSequence(hit) { it.parent }.firstOrNull { it.isClickable } ?: hit
                return if (target.performAction(AccessibilityNodeInfo.ACTION_CLICK))
                    ActionOutcome(true, L10n.str(c, R.string.yt_playing, title))
                else ActionOutcome(false, L10n.str(c, R.string.yt_tap_failed, title))
            }
            delay(400)
        }
        return ActionOutcome(false, L10n.str(c, R.string.yt_not_found, title))
    }

    /** The first node whose description or text holds the title and the channel, ignoring case. */
    private fun find(root: AccessibilityNodeInfo, title: String, channel: String): AccessibilityNodeInfo? {
        val q = ArrayDeque(listOf(root))
        var seen = 0
        while (q.isNotEmpty() && seen++ < 5000) {
            val n = q.removeFirst()
            val t = listOfNotNull(n.contentDescription, n.text).joinToString(" ")
            // The search box holds the query too, so editable fields don't count.
            if (!n.isEditable && t.contains(title, ignoreCase = true) && (channel.isEmpty() || t.contains(channel, ignoreCase = true)))
                return n
            for (i in 0 until n.childCount) n.getChild(i)?.let { q.add(it) }
        }
        return null
    }
}

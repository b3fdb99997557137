package com.privarix.app.roles.browser

import android.content.Context
import com.privarix.app.roles.browser.ab.AbEngine
import com.privarix.app.roles.browser.ab.AbRule
import com.privarix.app.roles.browser.ab.AbRuntime

/**
 * The browser's view of the loaded ad-block engine ([AbRuntime.engine]). Until the engine has
 * loaded nothing is blocked and no CSS is given.
 */
object BrowserBlocker {

    fun get(c: Context): BrowserBlocker { AbRuntime.loadAsync(c); return this }

    /** [type] is BrowserActivity's request type: 1 script, 2 image, 3 stylesheet, 4 font, 5 media, 6 document, 0 other. */
    fun shouldBlock(url: String, pageHost: String, type: Int): Boolean {
        val e = AbRuntime.engine ?: return false
        val t = when (type) {
            1 -> AbRule.T_SCRIPT; 2 -> AbRule.T_IMAGE; 3 -> AbRule.T_CSS; 4 -> AbRule.T_FONT
            5 -> AbRule.T_MEDIA; 6 -> AbRule.T_FRAME; else -> AbRule.T_OTHER
        }
        if (e.match(url, pageHost, t) == AbEngine.Verdict.ALLOW) return false
        AbRuntime.pageBlocked.incrementAndGet()
        return true
    }

    fun cosmeticCss(host: String): String = AbRuntime.engine?.cosmeticCss(host) ?: ""

    fun genericSelectors(host: String): List<String> = AbRuntime.engine?.genericSimpleFor(host) ?: emptyList()
}

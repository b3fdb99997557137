/*
 * Lets other apps bind Droid Max as a Custom Tabs provider while doing only light preparation.
 * warmup starts the A/B runtime load and queues WebView setup on the main thread. mayLaunchUrl
 * resolves the hint's host on a background thread. Sessions are accepted but not tracked, and
 * messaging, visuals, relationships and file transfer are refused.
 */
package com.privarix.app.roles.browser

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebSettings
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import com.privarix.app.roles.browser.ab.AbRuntime
import java.net.InetAddress

/**
 * Minimal [CustomTabsService] so callers can bind Droid Max as a Custom Tabs
 * provider. This service only satisfies the handshake surface expected by
 * AndroidX: warmup loads the A/B runtime and the WebView, mayLaunchUrl
 * pre-resolves the host, everything else is refused or a no-op.
 */
class MaxCustomTabsService : CustomTabsService() {

    override fun warmup(flags: Long): Boolean {
        AbRuntime.loadAsync(applicationContext)
        // getDefaultUserAgent makes the platform load the WebView implementation before the first
        // tab. Any failure is ignored, and warmup still reports success.
        Handler(Looper.getMainLooper()).post {
            try {
                WebSettings.getDefaultUserAgent(applicationContext)
            } catch (_: Throwable) {
                // Best-effort warm-up only.
            }
        }
        return true
    }

    /**
     * Every session is accepted and no per-token state is kept, which is why cleanUpSession has
     * nothing to release.
     */
    override fun newSession(sessionToken: CustomTabsSessionToken): Boolean = true

    override fun mayLaunchUrl(
        sessionToken: CustomTabsSessionToken,
        url: Uri?,
        extras: Bundle?,
        otherLikelyBundles: List<Bundle>?,
    ): Boolean {
        // A null URL, or one without a host such as a data: URI, is acknowledged without starting
        // a lookup.
        val host = url?.host ?: return true
        // The lookup runs on its own thread, away from the binder caller, and its result is
        // discarded. It only gives the resolver a chance to cache the host.
        Thread({
            try {
                InetAddress.getAllByName(host)
            } catch (_: Exception) {
            }
        }, "fmd-ct-dns").start()
        return true
    }

    override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null

    override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?): Boolean = false

    override fun requestPostMessageChannel(
        sessionToken: CustomTabsSessionToken,
        postMessageOrigin: Uri,
    ): Boolean = false

    override fun postMessage(
        sessionToken: CustomTabsSessionToken,
        message: String,
        extras: Bundle?,
    ): Int = CustomTabsService.RESULT_FAILURE_DISALLOWED

    override fun validateRelationship(
        sessionToken: CustomTabsSessionToken,
        relation: Int,
        origin: Uri,
        extras: Bundle?,
    ): Boolean = false

    override fun receiveFile(
        sessionToken: CustomTabsSessionToken,
        uri: Uri,
        purpose: Int,
        extras: Bundle?,
    ): Boolean = false

    override fun cleanUpSession(sessionToken: CustomTabsSessionToken): Boolean = true
}

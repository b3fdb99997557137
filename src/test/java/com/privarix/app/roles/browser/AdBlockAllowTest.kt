package com.privarix.app.roles.browser

import android.app.Application
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.privarix.app.roles.RoleKit
import com.privarix.app.roles.browser.ab.AbRuntime
import com.privarix.app.waitFor
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The browser's own WebViewClient blocks an ad request from the bundled list until the page's site is allowed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdBlockAllowTest {
    @Test
    fun adIsBlockedUntilTheSiteIsAllowed() {
        AbRuntime.reload(RuntimeEnvironment.getApplication())
        val a = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
        assertTrue(waitFor(10_000) { AbRuntime.engine != null && AbRuntime.source == "bundled" })
        val web = RoleKit.views(a.window.decorView, WebView::class.java).first()
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, "https://www.allow-me.test/news", null)
        val ad = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://securepubads.doubleclick.net/tag/js/gpt.js")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertNotNull(client.shouldInterceptRequest(web, ad))
        AdBlock.allowSite(a, "www.allow-me.test")
        assertNull(client.shouldInterceptRequest(web, ad))
    }
}

package com.privarix.app.roles.browser

import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView
import com.privarix.app.roles.RoleKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Links other apps open: a plain link loads in the browser and lands in its history, words typed in the
 *  address are searched; a custom-tab link opens in the custom tab, tinted with the caller's colour. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BrowsingTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Opens [link] through the browser role's entry and starts the screen it hands the link to. */
    private fun opened(link: Intent): BrowserActivity {
        val next = shadowOf(Robolectric.buildActivity(BrowserEntryActivity::class.java, link).setup().get()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(next.component!!.className) as Class<BrowserActivity>
        return Robolectric.buildActivity(type, next).setup().get()
    }

    private fun web(a: BrowserActivity) = RoleKit.views(a.window.decorView, WebView::class.java).first()

    @Test
    fun aLinkLoadsIsRememberedAndTypedWordsAreSearched() {
        val a = opened(Intent(Intent.ACTION_VIEW, Uri.parse("https://news.test/today")))
        assertFalse(a is CustomTabActivity)
        val web = web(a)
        assertEquals("https://news.test/today", shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onPageFinished(web, "https://news.test/today")
        assertEquals("https://news.test/today", BrowserStore.history(app).first().url)

        a.showSiteMenu()
        a.siteMenuDialog!!.listView.performItemClick(null, a.siteMenuEntries().indexOfFirst { it.id == "address" }, 0)
        ShadowLooper.idleMainLooper()
        RoleKit.answer("weather in paris")
        assertEquals("https://duckduckgo.com/?q=weather%20in%20paris", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun aCustomTabLinkOpensTintedInTheCustomTab() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.test/cart"))
            .putExtras(Bundle().apply { putBinder(BrowserActivity.CT_SESSION, null) })
            .putExtra(BrowserActivity.CT_TOOLBAR_COLOR, Color.rgb(20, 40, 120))
        val a = opened(link)
        assertTrue(a is CustomTabActivity)
        assertEquals("https://shop.test/cart", shadowOf(web(a)).lastLoadedUrl)
        val title = RoleKit.views(a.window.decorView, TextView::class.java).first()
        assertEquals(Color.rgb(20, 40, 120), (title.background as ColorDrawable).color)
        assertEquals(Color.WHITE, title.currentTextColor)
    }
}

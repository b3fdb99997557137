package com.privarix.app.roles.browser.ab

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The filter rules as AbCompiler compiles them and AbEngine (after AbData's file round trip) applies them. */
class AbEngineTest {
    private val list = """
        ! comment
        ||ads.test^
        ||tracker.test^${'$'}third-party
        ||cdn.test^
        @@||cdn.test/ok/
        ||pay.test^${'$'}important
        @@||pay.test^
        /banner/*${'$'}image,domain=news.test
        ##.ad
        ##div[id^="ad_"]
        news.test##.promo
        news.test#@#.ad
        ~shop.test##.sponsor
    """.trimIndent()

    private val engine: AbEngine = ByteArrayOutputStream().let { o ->
        AbCompiler.compile(listOf("t" to list)).write(o)
        AbEngine(AbData.read(ByteArrayInputStream(o.toByteArray())))
    }
    private fun blocked(url: String, page: String, type: Int = AbRule.T_SCRIPT) =
        engine.match(url, page, type) != AbEngine.Verdict.ALLOW

    @Test
    fun networkRules() {
        // Host rules cover subdomains, not look-alike hosts.
        assertTrue(blocked("https://x.ads.test/a.js", "site.test"))
        assertFalse(blocked("https://notads.test/a.js", "site.test"))
        // third-party only: blocked from another site, allowed on its own.
        assertTrue(blocked("https://tracker.test/t.js", "site.test"))
        assertFalse(blocked("https://tracker.test/t.js", "www.tracker.test"))
        // An exception allows its path; important beats the exception.
        assertFalse(blocked("https://cdn.test/ok/lib.js", "site.test"))
        assertTrue(blocked("https://cdn.test/other.js", "site.test"))
        assertTrue(blocked("https://pay.test/p.js", "site.test"))
        // Type and domain options.
        assertTrue(blocked("https://img.test/banner/1.png", "news.test", AbRule.T_IMAGE))
        assertFalse(blocked("https://img.test/banner/1.png", "other.test", AbRule.T_IMAGE))
        assertFalse(blocked("https://img.test/banner/1.js", "news.test", AbRule.T_SCRIPT))
    }

    @Test
    fun cosmeticSelectors() {
        val css = engine.cosmeticCss("www.news.test")
        assertTrue(css, css.contains(".promo") && css.contains("div[id^=\"ad_\"]") && css.endsWith("{display:none!important}\n"))
        assertEquals(listOf(".ad", ".sponsor"), engine.genericSimpleFor("example.test"))
        assertEquals(listOf(".sponsor"), engine.genericSimpleFor("news.test"))
        assertEquals(listOf(".ad"), engine.genericSimpleFor("shop.test"))
    }

    @Test
    fun urlCleaning() {
        assertEquals("https://site.test/a?id=7#top", AbUrl.clean("https://site.test/a?utm_source=x&id=7&fbclid=1#top"))
        assertEquals("https://youtu.be/abc", AbUrl.clean("https://youtu.be/abc?si=zz"))
        assertEquals("https://dest.test/p", AbUrl.clean("https://www.google.com/url?q=https%3A%2F%2Fdest.test%2Fp&sa=D"))
    }
}

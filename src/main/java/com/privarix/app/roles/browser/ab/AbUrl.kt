package com.privarix.app.roles.browser.ab

import java.net.URLDecoder

// Cleaning the URL itself, before anything is loaded. Two things are done:
//
//   1. Tracking parameters and click-identifiers are stripped.
//   2. Redirector wrappers are unwrapped, so the real destination is loaded and the
//      wrapper host is never contacted.
object AbUrl {

    // Matched exactly, on any host.
    private val EXACT = setOf(
        "fbclid", "gclid", "dclid", "gbraid", "wbraid", "msclkid", "mc_cid", "mc_eid",
        "igshid", "igsh", "yclid", "_hsenc", "_hsmi", "mkt_tok", "twclid", "ttclid",
        "vero_conv", "vero_id", "oly_anon_id", "oly_enc_id", "rb_clickid", "s_cid", "ncid", "scid", "_openstat",
        "zanpid", "wickedid", "ga_source", "ga_medium", "ga_campaign", "ref_url", "_ga", "__twitter_impression",
        "_gl", "trkcampaign", "srsltid", "epik"
    )

    // Matched as name prefixes, on any host.
    private val PREFIX = listOf("utm_", "pk_", "mtm_", "piwik_", "matomo_", "hsa_", "stm_", "itm_")

    // Tracking parameters that are only tracking on the site that uses them, so they
    // are tied to their host. A key ending in "." matches any host containing it.
    private val SITE_ONLY: Map<String, Set<String>> = mapOf(
        "youtube.com" to setOf("si", "pp", "feature"),
        "youtu.be" to setOf("si", "feature"),
        "spotify.com" to setOf("si", "context"),
        "amazon." to setOf("pf_rd_r", "pf_rd_p", "pf_rd_m", "pf_rd_s", "pf_rd_t", "pf_rd_i", "pd_rd_r", "pd_rd_w", "pd_rd_wg", "_encoding"),
        "linkedin.com" to setOf("trk", "trackingid", "lipi"),
        "twitter.com" to setOf("s", "t", "ref_src"),
        "instagram.com" to setOf("igshid", "igsh", "utm_source")
    )

    // True if this parameter should be removed from a URL on the given host.
    fun isTracking(name: String, host: String): Boolean {
        val n = name.lowercase()

        if (n in EXACT) return true
        if (PREFIX.any { n.startsWith(it) }) return true

        for ((h, set) in SITE_ONLY) {
            val hostMatch = host == h || host.endsWith(".$h") || (h.endsWith(".") && host.contains(h))
            if (hostMatch && n in set) return true
        }

        return false
    }

    // Returns the cleaned URL, or the unwrapped string unchanged if nothing was removed.
    fun clean(url: String): String {
        val unwrapped = unwrap(url)

        val q = unwrapped.indexOf('?')
        if (q < 0) return unwrapped

        val hashAt = unwrapped.indexOf('#', q)
        val base = unwrapped.substring(0, q)
        val query = if (hashAt < 0) unwrapped.substring(q + 1) else unwrapped.substring(q + 1, hashAt)
        val frag = if (hashAt < 0) "" else unwrapped.substring(hashAt)
        val host = hostOf(base)

        val kept = query.split('&').filter { p ->
            if (p.isEmpty()) return@filter false
            val name = p.substringBefore('=')
            !isTracking(name, host)
        }

        val rebuilt = base + (if (kept.isEmpty()) "" else "?" + kept.joinToString("&")) + frag

        return if (rebuilt.length == unwrapped.length) unwrapped else rebuilt
    }

    // If the URL is a redirector wrapper, returns the wrapped destination; otherwise the
    // input unchanged. The destination is itself cleaned afterwards.
    fun unwrap(url: String): String {
        val host = hostOf(url)

        val key: List<String> = when {
            (host.startsWith("www.google.") || host.startsWith("google.")) && url.contains("/url?") -> listOf("q", "url")
            host == "l.facebook.com" || host == "lm.facebook.com" || host == "l.messenger.com" -> listOf("u")
            host.endsWith("youtube.com") && url.contains("/redirect?") -> listOf("q")
            host == "l.instagram.com" -> listOf("u")
            host == "out.reddit.com" -> listOf("url")
            else -> return url
        }

        val query = url.substringAfter('?', "").substringBefore('#')

        for (p in query.split('&')) {
            val k = p.substringBefore('=')
            if (k !in key) continue

            val v = try {
                URLDecoder.decode(p.substringAfter('=', ""), "UTF-8")
            } catch (e: Exception) {
                continue
            }

            if (v.startsWith("http://") || v.startsWith("https://")) return v
        }

        return url
    }

    fun hostOf(url: String): String {
        val i = url.indexOf("://")
        if (i < 0) return ""

        var j = i + 3
        while (j < url.length && url[j] != '/' && url[j] != '?' && url[j] != '#' && url[j] != ':') j++

        return url.substring(i + 3, j).lowercase().substringAfterLast('@')
    }
}

package com.privarix.app.lightning

import java.net.URLDecoder
import java.net.URLEncoder

/** Keyless web search for the web_search tool, through DuckDuckGo's HTML results page. */
object LtWebSearch {

    data class Hit(val title: String, val snippet: String, val url: String)

    const val URL = "https://html.duckduckgo.com/html/?q="

    /** Up to [limit] results for [q] from the page at [url] (`base_search`, else [URL]); an unreadable
     *  page gives none, an HTTP error throws. */
    fun search(q: String, limit: Int = 6, url: String = URL): List<Hit> {
        val r = LtHttp.request(url + URLEncoder.encode(q, "UTF-8"), "GET",
            mapOf("User-Agent" to "Mozilla/5.0 (Android) Lightning", "Accept-Language" to "ar,en;q=0.8"), null)
        if (r.code !in 200..299) throw LtError(LtError.Kind.HTTP, "${r.code}")
        return parse(r.body).take(limit)
    }

    private val LINK = Regex("<a[^>]*class=\"result__a\"[^>]*href=\"([^\"]+)\"[^>]*>(.*?)</a>", RegexOption.DOT_MATCHES_ALL)
    private val SNIPPET = Regex("<a[^>]*class=\"result__snippet\"[^>]*>(.*?)</a>", RegexOption.DOT_MATCHES_ALL)

    /** The results of one page: each result link with the snippet that follows it. */
    fun parse(html: String): List<Hit> {
        val links = LINK.findAll(html).toList()
        return links.mapIndexed { i, m ->
            val end = links.getOrNull(i + 1)?.range?.first ?: html.length
            val snippet = SNIPPET.find(html.substring(m.range.last + 1, end))?.groupValues?.get(1) ?: ""
            Hit(text(m.groupValues[2]), text(snippet), target(m.groupValues[1]))
        }.filter { it.title.isNotBlank() && it.url.startsWith("http") }
    }

    /** The result's own address: DuckDuckGo wraps it as /l/?uddg=<encoded url>. */
    private fun target(href: String): String {
        val h = href.replace("&amp;", "&")
        val u = Regex("[?&]uddg=([^&]+)").find(h)?.groupValues?.get(1) ?: return if (h.startsWith("//")) "https:$h" else h
        return URLDecoder.decode(u, "UTF-8")
    }

    private fun text(html: String): String = html.replace(Regex("<[^>]+>"), "")
        .replace("&quot;", "\"").replace("&#x27;", "'").replace("&#39;", "'")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&")
        .replace(Regex("\\s+"), " ").trim()
}

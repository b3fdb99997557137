/*
 * Decides whether a request URL is allowed, blocked or blocked with a redirect, whether a popup is
 * blocked, and which element-hiding CSS a page host gets, all from one AbData. The constructor
 * builds the token indexes once. match first probes sorted hash sets for each host suffix, then
 * searches token-indexed pattern rules and, after a block, the exception rules. The cosmetic
 * methods walk the host's suffixes the same way, adding wildcard keys in which the public suffix
 * becomes ".*". After construction the indexes are only read.
 */
package com.privarix.app.roles.browser.ab

import java.util.Arrays

/**
 * Compiled ad-block engine.
 *
 * Network rules are indexed by the best literal token of their pattern. For each token in the
 * request URL only the rules stored under that token's hash are examined, followed by the rules
 * that have no usable token.
 *
 * Host-anchored rules (`||`) are only tried at hostname-label starts of the URL host.
 */
class AbEngine(val data: AbData) {

    enum class Verdict { ALLOW, BLOCK, BLOCK_REDIRECT }

    /**
     * Keys are the 31-multiplier hash of a rule's best token, and values are positions in
     * data.rules in rule order, so findRule returns the earliest matching candidate for a token.
     */
    private val blockIdx = HashMap<Int, IntArray>()
    private val allowIdx = HashMap<Int, IntArray>()
    /**
     * Holds rules whose pattern has no usable token; findRule scans all of them after the indexed
     * candidates.
     */
    private val blockNoTok: IntArray
    private val allowNoTok: IntArray

    val blockRuleCount: Int
    val allowRuleCount: Int

    init {
        val b = HashMap<Int, MutableList<Int>>()
        val e = HashMap<Int, MutableList<Int>>()
        val bn = ArrayList<Int>()
        val en = ArrayList<Int>()
        data.rules.forEachIndexed { i, r ->
            val ex = r.flags and AbRule.EXCEPTION != 0 // exception rule
            val t = bestToken(r)
            // Each rule lands in exactly one list: the token index or the no-token list, on the
            // block side or the exception side.
            if (t == null) (if (ex) en else bn).add(i)
            else (if (ex) e else b).getOrPut(t) { ArrayList(2) }.add(i)
        }
        for ((k, v) in b) blockIdx[k] = v.toIntArray()
        for ((k, v) in e) allowIdx[k] = v.toIntArray()
        blockNoTok = bn.toIntArray(); allowNoTok = en.toIntArray()
        // Exception rules count as allow rules, and every other rule counts as a block rule.
        blockRuleCount = data.rules.count { it.flags and AbRule.EXCEPTION == 0 }
        allowRuleCount = data.rules.size - blockRuleCount
    }

    /**
     * type is a bit that applies() tests against each rule's types mask. An empty pageHost makes
     * every request first-party, and rules with included domains then never apply.
     */
    fun match(url: String, pageHost: String, type: Int): Verdict {
        val u = url.lowercase()
        val idx = u.indexOf("://"); if (idx < 0) return Verdict.ALLOW
        val hs = idx + 3
        var he = hs
        // The host ends at the first '/', '?', '#' or ':', so a port is left out.
        while (he < u.length && u[he] != '/' && u[he] != '?' && u[he] != '#' && u[he] != ':') he++
        val atAt = u.lastIndexOf('@', he - 1)
        val host0 = if (atAt >= hs) atAt + 1 else hs
        // third is false when no page host is given or when both hosts share the same site()
        // value.
        val third = pageHost.isNotEmpty() && !sameSite(u, host0, he, pageHost)

        var blockedImp = false; var blocked = false; var allowed = false
        // Host-suffix hash sets: probe each hostname-label offset.
        run {
            // For "a.b.example.com" this probes "a.b.example.com", "b.example.com" and
            // "example.com", then stops before the bare "com".
            var i = host0
            while (i < he) {
                val h = AbData.hash(u, i, he)
                if (has(data.blockImportant, h)) blockedImp = true
                if (has(data.allow, h)) allowed = true
                // Document and popup requests skip the plain block sets, but important blocks and
                // allow entries still apply to them.
                if (type != AbRule.T_DOC && type != AbRule.T_POPUP) {
                    if (has(data.blockAll, h)) blocked = true
                    if (third && has(data.block3p, h)) blocked = true
                }
                val dot = u.indexOf('.', i); if (dot < 0 || dot >= he - 1) break
                i = dot + 1; if (u.indexOf('.', i) !in 0 until he) break // stop before the last label
            }
        }
        // Important host entries win over allow entries and over every exception rule.
        if (blockedImp) return if (type == AbRule.T_SCRIPT) Verdict.BLOCK_REDIRECT else Verdict.BLOCK
        if (allowed && !blockedImp) return Verdict.ALLOW

        // Pattern rules via token index.
        var redirect = false
        if (!blocked) {
            val r = findRule(url, u, host0, he, pageHost, third, type, exc = false)
            // An important pattern rule returns at once, so no exception rule is looked up for it.
            if (r != null) { blocked = true; redirect = r.flags and AbRule.REDIRECT != 0
                              if (r.flags and AbRule.IMPORTANT != 0) return verdict(type, redirect) }
        }
        if (!blocked) return Verdict.ALLOW
        // The exception search runs after any block, whether it came from a host set or a pattern
        // rule. A matching exception turns the result into ALLOW.
        val ex = findRule(url, u, host0, he, pageHost, third, type, exc = true)
        if (ex != null) return Verdict.ALLOW
        return verdict(type, redirect)
    }
    /**
     * Scripts always get BLOCK_REDIRECT. Other types get it only when the blocking rule carries
     * REDIRECT, and a host-set block never sets it.
     */
    private fun verdict(type: Int, redirect: Boolean) =
        if (!redirect && type != AbRule.T_SCRIPT) Verdict.BLOCK else Verdict.BLOCK_REDIRECT

    /** True if a popup to this URL should be blocked. */
    fun popupBlocked(url: String, pageHost: String): Boolean {
        val u = url.lowercase()
        val idx = u.indexOf("://"); if (idx < 0) return false
        val hs = idx + 3; var he = hs
        // Unlike match, '#' does not end the host here and no '@' is skipped. The loop also probes
        // the last label alone.
        while (he < u.length && u[he] != '/' && u[he] != '?' && u[he] != ':') he++
        var i = hs
        while (i < he) {
            val h = AbData.hash(u, i, he)
            if (has(data.popup, h) || has(data.blockAll, h)) return true
            val dot = u.indexOf('.', i); if (dot < 0 || dot >= he - 1) break; i = dot + 1
        }
        // Popup pattern rules are always tested as third-party, whatever pageHost is.
        return findRule(url, u, hs, he, pageHost, third = true, type = AbRule.T_POPUP, exc = false) != null
    }

    private fun findRule(url: String, u: String, hs: Int, he: Int, pageHost: String, third: Boolean,
                         type: Int, exc: Boolean): AbRule? {
        val idx = if (exc) allowIdx else blockIdx
        var i = 0; val n = u.length
        while (i < n) {
            // URL tokens are split and hashed the same way bestToken treats patterns, so a rule is
            // found when its best token appears as a whole URL token. A hash collision only adds
            // candidates that applies() rejects.
            while (i < n && !tokChar(u[i])) i++
            val s = i; var h = 0
            while (i < n && tokChar(u[i])) { h = h * 31 + u[i].code; i++ }
            if (i > s) idx[h]?.let { for (k in it) { val r = data.rules[k]; if (applies(r, url, u, hs, he, pageHost, third, type)) return r } }
        }
        // No-token rules are tried only when no indexed candidate matched.
        for (k in (if (exc) allowNoTok else blockNoTok)) { val r = data.rules[k]; if (applies(r, url, u, hs, he, pageHost, third, type)) return r }
        return null
    }

    private fun applies(r: AbRule, url: String, u: String, hs: Int, he: Int, pageHost: String,
                        third: Boolean, type: Int): Boolean {
        // Checks run cheapest first: type mask, party flags, domain lists, and then the pattern.
        if (r.types and type == 0) return false
        if (r.flags and AbRule.THIRD_PARTY != 0 && !third) return false
        if (r.flags and AbRule.FIRST_PARTY != 0 && third) return false
        // A rule limited to certain domains needs a page host matching one of them. Excluded
        // domains reject the rule only when a page host is given.
        r.incl?.let { if (pageHost.isEmpty() || it.none { d -> domMatch(pageHost, d) }) return false }
        r.excl?.let { if (pageHost.isNotEmpty() && it.any { d -> domMatch(pageHost, d) }) return false }
        // MATCH_CASE rules see the original URL and all other rules see the lowercased copy. In
        // both cases hs and he come from the lowercased copy.
        return patternMatch(r, if (r.flags and AbRule.MATCH_CASE != 0) url else u, hs, he)
    }

    // ---- cosmetics ----

    fun cosmeticCss(host0: String): String {
        // Returns "" when the host or a parent domain is in noCosmetic, or when no selector
        // remains.
        val host = host0.lowercase()
        if (suffixIn(host, data.noCosmetic)) return ""
        val ex = HashSet<String>(); val sel = LinkedHashSet<String>()
        // pub is site() minus its first label, for example ".co.uk" for "news.example.co.uk". When
        // site() has one label, pub is "." and the wildcard step is skipped.
        val pub = "." + site(host).substringAfter('.', "")
        var i = 0
        while (true) {
            val s = host.substring(i)
            data.cosmeticExcept[s]?.let(ex::addAll); data.cosmetic[s]?.let(sel::addAll)
            // For "news.example.co.uk" this also looks up "news.example.*" and "example.*".
            // "co.uk" is not longer than pub, so it gets no wildcard key.
            if (pub.length > 1 && s.endsWith(pub) && s.length > pub.length) {
                val w = s.removeSuffix(pub) + ".*"
                data.cosmeticExcept[w]?.let(ex::addAll); data.cosmetic[w]?.let(sel::addAll) }
            val d = host.indexOf('.', i); if (d < 0) break; i = d + 1
        }
        // Exceptions are removed after the generic selectors are added, so a host exception can
        // also drop a generic selector.
        if (!suffixIn(host, data.noGeneric)) sel.addAll(data.genericComplex)
        sel.removeAll(ex)
        if (sel.isEmpty()) return ""
        val sb = StringBuilder(sel.size * 24)
        // Selectors are emitted in groups of at most 200, each group sharing one display:none
        // declaration.
        for (ch in sel.chunked(200)) sb.append(ch.joinToString(",")).append("{display:none!important}\n")
        return sb.toString()
    }

    /** Simple generic cosmetic selectors for [host], minus the host's exceptions. */
    fun genericSimpleFor(host: String): List<String> {
        if (suffixIn(host.lowercase(), data.noGeneric) || suffixIn(host.lowercase(), data.noCosmetic)) emptyList<String>().let { return it }
        val ex = HashSet<String>(); forSuffixes(host.lowercase()) { s -> data.cosmeticExcept[s]?.let(ex::addAll) }
        // Only exception keys are gathered here; host-specific selectors are handled by
        // cosmeticCss.
        if (ex.isEmpty()) return data.genericSimple
        return data.genericSimple.filter { it !in ex }
    }

    /**
     * Uses the same suffix and wildcard walk as the loop in cosmeticCss and calls f for each key.
     */
    private inline fun forSuffixes(host: String, f: (String) -> Unit) {
        val pub = "." + site(host).substringAfter('.', ""); var i = 0
        while (true) { val s = host.substring(i); f(s)
            if (pub.length > 1 && s.endsWith(pub) && s.length > pub.length) f(s.removeSuffix(pub) + ".*")
            val d = host.indexOf('.', i); if (d < 0) break; i = d + 1 }
    }
    /**
     * Tests each suffix that starts at a label, down to the last label alone.
     */
    private fun suffixIn(host: String, set: LongArray): Boolean {
        if (set.isEmpty()) return false
        var i = 0
        while (true) { if (has(set, AbData.hash(host, i, host.length))) return true
            val d = host.indexOf('.', i); if (d < 0) return false; i = d + 1 } }

    companion object {
        /**
         * Common URL words score ten less than their length, so "ads" (3) beats "https" (5 − 10 =
         * −5). On a tie the earlier token is kept.
         */
        private val BAD_TOKENS = setOf("http","https","www","com","net","org","js","html","php","png","jpg","gif","css","cdn","static")
        fun tokChar(c: Char) = (c in 'a'..'z') || (c in '0'..'9') || c == '%' || (c in 'A'..'Z')
        /**
         * binarySearch gives a valid answer only on arrays sorted in ascending order.
         */
        fun has(a: LongArray, h: Long) = a.isNotEmpty() && Arrays.binarySearch(a, h) >= 0
        /**
         * These are the characters that '^' accepts as separators; '_', '-' and '.' do not count.
         */
        private fun isSep(c: Char) = !(tokChar(c) || c == '_' || c == '-' || c == '.')
        fun bestToken(r: AbRule): Int? {
            val p = r.pattern; var best: String? = null; var i = 0
            while (i < p.length) {
                while (i < p.length && !tokChar(p[i])) i++
                val s = i; while (i < p.length && tokChar(p[i])) i++
                if (i == s) continue
                // A token is usable only if it is not next to a '*' (or is anchored at the pattern's ends).
                val left = if (s == 0) r.flags and (AbRule.HOST_ANCHOR or AbRule.LEFT_ANCHOR) != 0 else p[s - 1] != '*'
                val right = if (i == p.length) r.flags and AbRule.RIGHT_ANCHOR != 0 else p[i] != '*'
                if (!left || !right) continue
                val t = p.substring(s, i).lowercase(); if (t.length < 2) continue
                val score = if (t in BAD_TOKENS) t.length - 10 else t.length
                if (best == null || score > (if (best in BAD_TOKENS) best.length - 10 else best.length)) best = t
            }
            if (best == null) return null
            // Uses the same hash formula as findRule, and Int overflow wraps the same way on both
            // sides.
            var h = 0; for (c in best) h = h * 31 + c.code; return h
        }
        /**
         * "d.*" matches host d, any host starting with "d." and any host containing ".d.". A plain
         * d matches itself and its subdomains.
         */
        fun domMatch(host: String, d: String) =
            if (d.endsWith(".*")) { val b = d.dropLast(2); host == b || host.startsWith("$b.") || ".$b." in host } else host == d || host.endsWith(".$d")
        /**
         * Approximates eTLD+1: "x.example.com" gives "example.com" and "a.b.co.uk" gives
         * "b.co.uk". Hosts with one or two labels come back unchanged.
         */
        fun site(host: String): String {
            val parts = host.trimEnd('.').split('.')
            if (parts.size <= 2) return host
            val sld = parts[parts.size - 2]; val tld = parts.last()
            // Three labels are kept only when the TLD has two letters and the second-level label
            // is one of these names.
            val two = tld.length == 2 && sld in setOf("co", "com", "net", "org", "gov", "edu", "ac", "or", "ne", "go", "gob", "mil")
            return parts.takeLast(if (two) 3 else 2).joinToString(".")
        }
        /** eTLD+1 equality between a URL host (u[hs until he]) and the page host. */
        fun sameSite(u: String, hs: Int, he: Int, pageHost: String): Boolean =
            site(u.substring(hs, he)) == site(pageHost.lowercase())
        fun patternMatch(r: AbRule, s: String, hs: Int, he: Int): Boolean {
            val p = r.pattern; val end = r.flags and AbRule.RIGHT_ANCHOR != 0
            return when {
                r.flags and AbRule.HOST_ANCHOR != 0 -> {
                    // ||pattern: match only at hostname-label starts.
                    var i = hs
                    while (i < he) {
                        if (globAt(p, s, i, end)) return true
                        val d = s.indexOf('.', i); if (d < 0 || d >= he) return false; i = d + 1
                    }
                    false
                }
                r.flags and AbRule.LEFT_ANCHOR != 0 -> globAt(p, s, 0, end)
                else -> {
                    if (p.isEmpty()) return true
                    val first = p[0]
                    // A leading '^' or '*' gives no literal to look for, so every start is tried,
                    // up to and including the end of s.
                    if (first == '^' || first == '*') { var st = 0; while (st <= s.length) { if (globAt(p, s, st, end)) return true; st++ }; false }
                    else { // try each occurrence of the pattern's first literal char
                        var idx = s.indexOf(first, 0)
                        while (idx >= 0) { if (globAt(p, s, idx, end)) return true; idx = s.indexOf(first, idx + 1) }
                        false
                    }
                }
            }
        }
        // Glob match of p against s starting at si0, backtracking to the last '*'.
        fun globAt(p: String, s: String, si0: Int, right: Boolean): Boolean {
            // starP and starS record the last '*' and how far into s it has absorbed; -1 means no
            // '*' has been seen yet.
            var pi = 0; var si = si0; var starP = -1; var starS = -1
            while (true) {
                if (pi == p.length) {
                    // With a right anchor the pattern must end exactly at the end of s; otherwise
                    // control falls through to backtracking.
                    if (!right || si == s.length) return true
                } else if (si <= s.length) {
                    val pc = p[pi]
                    if (pc == '*') { starP = pi; starS = si; pi++; continue }
                    // '^' matches one separator character, or the end of input, where it consumes
                    // nothing.
                    if (pc == '^') {
                        if (si == s.length) { pi++; continue }
                        if (isSep(s[si])) { pi++; si++; continue }
                    } else if (si < s.length && s[si] == pc) { pi++; si++; continue }
                }
                // No match here: retry one char further after the last '*'.
                if (starP < 0 || starS >= s.length) return false
                // Example: "a*c" against "abxc" fails on 'b' and on 'x', the '*' absorbs both, and
                // then 'c' matches.
                si = ++starS; pi = starP + 1
            }
        }
    }
}

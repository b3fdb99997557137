/*
 * Compiles the text of several ad-block filter lists into one AbData. compile feeds each trimmed
 * line to line(), which drops comment lines, takes hosts-file entries directly, and routes
 * cosmetic rules to cosmetic() and everything else to network(). All three write into one Acc that
 * compile creates fresh on each call. After every list is read, compile drops badfiltered rules
 * and hosts, splits generic selectors into simple and complex, hashes the host sets into sorted
 * arrays and builds a one-line stats string.
 */
package com.privarix.app.roles.browser.ab

import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * EasyList/uBO imtaahanjath syntax parser → [AbData].
 */
object AbCompiler {

    /**
     * Mutable accumulator shared by line(), cosmetic() and network() for one compile call; the
     * host sets hold lowercased host names and are hashed only at the end.
     */
    class Acc {
        val blockAll = HashSet<String>()
        val block3p = HashSet<String>()
        val important = HashSet<String>()
        val allow = HashSet<String>()
        val popup = HashSet<String>()
        /**
         * rules and ruleText are appended together, so index i of one always describes index i of
         * the other; compile relies on that pairing to filter rules.
         */
        val rules = ArrayList<AbRule>()
        val ruleText = ArrayList<String>()  // match badfilter (canonical)
        /**
         * Maps a lowercased domain to its selectors; LinkedHashSet drops duplicate selectors and
         * keeps first-seen order.
         */
        val cos = HashMap<String, LinkedHashSet<String>>()
        val cosEx = HashMap<String, LinkedHashSet<String>>()
        val generic = LinkedHashSet<String>()
        val genericEx = HashSet<String>()
        val noGeneric = HashSet<String>()
        val noCosmetic = HashSet<String>()
        val badfilter = HashSet<String>()
        /**
         * Counts lines that survive the comment checks in line(), including ones later skipped.
         */
        var lines = 0
        var skipped = 0
        var cosmeticSkipped = 0
        /**
         * Insertion-ordered, so stats lists the sources in input order; a repeated listId keeps
         * its first position but takes the later count.
         */
        val perList = LinkedHashMap<String, Int>()
    }

    fun compile(lists: List<Pair<String, String>>): AbData {
        val a = Acc()
        for ((listId, text) in lists) {
            val before = a.lines
            text.lineSequence().forEach { raw -> line(a, raw.trim()) }
            val after = a.lines
            // The per-list figure is the growth of the shared counter, e.g. 1200 lines before and
            // 1750 after gives 550.
            a.perList[listId] = after - before
        }

        // badfilter second pass
        val rules = a.rules.indices.filter { i -> a.ruleText[i] !in a.badfilter }.map { i -> a.rules[i] }
        // badfilter ||host^ → host exact-match padhi nirvahi
        for (bf in a.badfilter) {
            // Fast-path hosts never reach rules, so they are removed from the host sets directly.
            // Blocking keys clear blockAll and block3p, exception keys clear allow; important and
            // popup entries stay.
            if (bf.startsWith("||") && bf.endsWith("^")) {
                // For "||ads.example^" this yields "ads.example", the same form the fast path
                // stored.
                val h = bf.substring(2, bf.length - 1)
                a.blockAll.remove(h); a.block3p.remove(h)
            } else if (bf.startsWith("@@||") && bf.endsWith("^")) {
                a.allow.remove(bf.substring(4, bf.length - 1))
            }
        }

        // A generic selector that also appears as a global #@# exception is dropped here,
        // whichever list it came from.
        val genericAll = a.generic.filter { it !in a.genericEx }
        // SIMPLE accepts only a single class or id such as ".ad-box" or "#banner"; "div.ad" or ".a
        // .b" goes to genericComplex.
        val genericSimple = genericAll.filter { SIMPLE.matches(it) }
        val genericComplex = genericAll.filterNot { SIMPLE.matches(it) }

        val stats = buildString {
            append("lines=").append(a.lines)
            append(" domains=").append(a.blockAll.size)
            append(" domains3p=").append(a.block3p.size)
            append(" allowDomains=").append(a.allow.size)
            append(" urlRules=").append(rules.size)
            append(" cosmeticHosts=").append(a.cos.size)
            append(" genericSimple=").append(genericSimple.size)
            append(" genericComplex=").append(genericComplex.size)
            append(" skipped=").append(a.skipped)
            append(" cosmeticSkipped=").append(a.cosmeticSkipped)
            append(" lists=")
            append(a.perList.entries.joinToString(",") { "${it.key}:${it.value}" })
        }

        // Hashes each string, removes duplicate hashes and sorts ascending, so equal hashes from
        // different strings collapse to one entry.
        fun hs(s: Collection<String>): LongArray =
            s.map { AbData.hash(it) }.distinct().sorted().toLongArray()

        // A host in both blockAll and block3p is stored only in blockAll, since the unconditional
        // block already covers it.
        return AbData(
            blockAll = hs(a.blockAll),
            // 3p-mātram = block3p minus blockAll
            block3p = hs(a.block3p - a.blockAll),
            blockImportant = hs(a.important),
            allow = hs(a.allow),
            popup = hs(a.popup),
            rules = rules,
            cosmetic = a.cos.mapValues { it.value.toList() },
            cosmeticExcept = a.cosEx.mapValues { it.value.toList() },
            genericSimple = genericSimple,
            genericComplex = genericComplex,
            noGeneric = hs(a.noGeneric),
            noCosmetic = hs(a.noCosmetic),
            stats = stats,
        )
    }

    // ── regex ──
    private val HOST_ONLY = Regex("^[a-z0-9_.\\-]+$")
    /**
     * Group 1 is the optional domain list (no '/', '|', '$' or whitespace, so network rules are
     * not mistaken for it), group 2 is ## or #@#, group 3 the selector.
     */
    private val COSMETIC = Regex("^([^/|$\\s]*?)(#@?#)(.+)$")
    /**
     * Option text must use only these characters; otherwise the '$' is treated as part of the
     * pattern, not an option separator.
     */
    private val OPTS = Regex("^[a-z0-9_~\\-=|,.*:\\[\\]/]+$")
    private val SIMPLE = Regex("^[.#][A-Za-z_][A-Za-z0-9_\\-]*$")

    /**
     * Expects an already trimmed line; dispatch order matters, because hosts-file entries and
     * cosmetic rules must be taken before the network parser sees them.
     */
    fun line(a: Acc, l: String) {
        if (l.isEmpty() || l[0] == '!' || l[0] == '[') return
        // Lines starting with a single '#' are comments, but ## and #@# element-hiding rules must
        // get through.
        if (l[0] == '#' && !l.startsWith("##") && !l.startsWith("#@#")) return // comment line
        a.lines++

        if (l.startsWith("0.0.0.0 ") || l.startsWith("127.0.0.1 ")) {
            val h = l.substringAfter(' ').trim().substringBefore(' ').lowercase()
            if (HOST_ONLY.matches(h) && h.contains('.')) a.blockAll.add(h)
            return
        }

        // ── cosmetic ──
        val m = COSMETIC.find(l)
        if (m != null) {
            // Group 2 equals "#@#" exactly for exception rules.
            cosmetic(a, m.groupValues[1], m.groupValues[2] == "#@#", m.groupValues[3])
            return
        }
        // These markers cover extended syntax that COSMETIC did not match; such lines are counted
        // and never reach network().
        if (l.contains("#?#") || l.contains("#\$#") || l.contains("#%#") ||
            l.contains("#@?#") || l.contains("#@\$#") || l.contains("##^") || l.contains("\$\$")
        ) {
            a.cosmeticSkipped++; return // :has-text / scriptlet / HTML
        }

        // ── network ──
        network(a, l)
    }

    private fun cosmetic(a: Acc, doms: String, except: Boolean, sel0: String) {
        val sel = sel0.trim()
        // Selectors starting with "^" come from ##^ HTML-filter rules, which COSMETIC does match.
        if (sel.isEmpty() || PROCEDURAL.any { it in sel } || sel.startsWith("+js") || sel.startsWith("^")) {
            a.cosmeticSkipped++; return // procedural/scriptlet — alaya
        }
        val ds = if (doms.isEmpty()) emptyList()
        else doms.lowercase().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // "a.com,~b.a.com" gives pos [a.com] and neg [b.a.com].
        val pos = ds.filter { !it.startsWith("~") }
        val neg = ds.filter { it.startsWith("~") }.map { it.substring(1) }

        if (except) {
            // An exception with no positive domain, e.g. "~x.com#@#.ad", becomes a global
            // exception; its negated domains are ignored.
            if (pos.isEmpty()) a.genericEx.add(sel)
            else for (d in pos) a.cosEx.getOrPut(d) { LinkedHashSet() }.add(sel)
            return
        }
        if (pos.isEmpty()) {
            a.generic.add(sel)
            // "~x.com##.ad" becomes the generic ".ad" plus a per-domain exception for x.com; when
            // positive domains exist, negated ones are ignored.
            for (d in neg) a.cosEx.getOrPut(d) { LinkedHashSet() }.add(sel)
        } else {
            for (d in pos) a.cos.getOrPut(d) { LinkedHashSet() }.add(sel)
        }
    }

    private fun network(a: Acc, l0: String) {
        var l = l0
        var flags = 0
        if (l.startsWith("@@")) { flags = flags or AbRule.EXCEPTION; l = l.substring(2) } // exception
        var types = 0; var negTypes = 0; var incl: MutableList<String>? = null; var excl: MutableList<String>? = null
        var popupOnly = false; var generichide = false; var elemhide = false; var bad = false

        // The last '$' starts the options; index 0 is excluded, and a line that both starts and
        // ends with '/' is a regex literal whose '$' is left alone.
        val dollar = l.lastIndexOf('$')
        if (dollar > 0 && (!l.startsWith("/") || !l.endsWith("/"))) {
            val opt = l.substring(dollar + 1); val optL = opt.lowercase()
            if (OPTS.matches(optL)) {
                l = l.substring(0, dollar)
                // Any unrecognised option drops the whole rule and counts it as skipped, so one
                // unknown modifier never yields a broader rule.
                for (o0 in opt.split(',')) {
                    val o = o0.trim(); val ol = o.lowercase()
                    when {
                        ol == "third-party" || ol == "3p" -> flags = flags or AbRule.THIRD_PARTY
                        ol == "~third-party" || ol == "1p" || ol == "first-party" || ol == "~3p" -> flags = flags or AbRule.FIRST_PARTY
                        ol == "important" -> flags = flags or AbRule.IMPORTANT
                        ol == "match-case" -> flags = flags or AbRule.MATCH_CASE
                        ol == "all" -> types = types or AbRule.T_DEFAULT or AbRule.T_DOC or AbRule.T_POPUP   // 'all' = type-guard nīkku match-ūṭṭu
                        ol == "popup" -> { types = types or AbRule.T_POPUP; popupOnly = true }
                        ol == "badfilter" -> bad = true
                        ol == "generichide" || ol == "ghide" -> generichide = true
                        ol == "elemhide" || ol == "ehide" -> elemhide = true
                        ol.startsWith("redirect=") -> flags = flags or AbRule.REDIRECT
                        ol.startsWith("domain=") || ol.startsWith("from=") -> {
                            // Values are taken from the lowercased text; "domain=a.com|~b.a.com"
                            // gives incl [a.com] and excl [b.a.com].
                            for (d in ol.substringAfter('=').split('|')) {
                                if (d.startsWith("~")) (excl ?: ArrayList<String>().also { excl = it }).add(d.substring(1))
                                else if (d.isNotEmpty()) (incl ?: ArrayList<String>().also { incl = it }).add(d)
                            }
                        }
                        TYPE.containsKey(ol) -> types = types or TYPE[ol]!!
                        // "~script" adds the script bit to negTypes, which is applied after all
                        // options are read.
                        ol.startsWith("~") && TYPE.containsKey(ol.substring(1)) -> negTypes = negTypes or TYPE[ol.substring(1)]!!
                        ol in IGNORE_OPT -> { }
                        else -> { a.skipped++; return }
                    }
                }
            }
        }

        // The key is the pattern after options are stripped, lowercased, with "@@" for exceptions,
        // the same form stored in ruleText, so a badfilter cancels rules with that pattern
        // whatever their options.
        if (bad) {
            val pfx = if (flags and AbRule.EXCEPTION != 0) "@@" else ""
            a.badfilter.add("$pfx${l.lowercase()}"); return
        }
        // Regex-literal patterns are not compiled.
        if (l.length >= 2 && l.startsWith("/") && l.endsWith("/")) { a.skipped++; return }

        // These options only record hosts for exception rules anchored with "||"; any other such
        // rule is discarded without being counted as skipped.
        if (generichide || elemhide) {
            if (flags and AbRule.EXCEPTION != 0 && l.startsWith("||")) {
                val h = l.removePrefix("||").removeSuffix("^").lowercase()
                // When both options are present, elemhide wins and the host goes to noCosmetic.
                if (HOST_ONLY.matches(h)) (if (elemhide) a.noCosmetic else a.noGeneric).add(h)
            }
            return
        }

        // With no positive types, negations are cut from T_DEFAULT, e.g. "$~image" keeps T_DEFAULT
        // minus the image bit; with both, negations are cleared from the listed types.
        if (types == 0) types = if (negTypes != 0) negTypes.inv() and AbRule.T_DEFAULT else AbRule.T_DEFAULT
        else if (negTypes != 0) types = types and negTypes.inv()

        // fast-path: plain ||host^
        if (l.startsWith("||") && incl == null && excl == null &&
            (flags and AbRule.FIRST_PARTY) == 0
        ) {
            // Only a trailing '^' is removed, so "||ads.example.com^" and "||ads.example.com" both
            // give "ads.example.com".
            var t = l.substring(2); if (t.endsWith("^")) t = t.dropLast(1)
            val tL = t.lowercase()
            if (HOST_ONLY.matches(tL) && tL.contains('.') && (l.endsWith("^") || !tL.contains('/'))) {
                // Infix 'or' binds tighter than '==', so the second test compares types with the
                // full value that the "all" option sets.
                val typeFull = types == AbRule.T_DEFAULT || types == AbRule.T_DEFAULT or AbRule.T_DOC or AbRule.T_POPUP
                if (popupOnly && types == AbRule.T_POPUP) {               // ||host^$popup
                    // A popup-only exception rule is consumed here and stored nowhere.
                    if (flags and AbRule.EXCEPTION == 0) a.popup.add(tL)
                    return
                }
                if (typeFull) {
                    if (flags and AbRule.EXCEPTION == 0) {
                        // Important hosts are also kept in the ordinary block set.
                        if (flags and AbRule.IMPORTANT != 0) a.important.add(tL)
                        (if (flags and AbRule.THIRD_PARTY != 0) a.block3p else a.blockAll).add(tL)
                        return
                    }
                    // Any rule that leaves the fast path without returning, such as
                    // "||host^$script", continues to the general AbRule path below.
                    if (flags and AbRule.THIRD_PARTY == 0) { a.allow.add(tL); return }
                    // @@||host^$...,third-party → full Rule anchor/segment route padhi
                }
            }
        }

        var p = l
        if (p.startsWith("||")) { flags = flags or AbRule.HOST_ANCHOR; p = p.substring(2) }
        else if (p.startsWith("|")) { flags = flags or AbRule.LEFT_ANCHOR; p = p.substring(1) }
        if (p.endsWith("|")) { flags = flags or AbRule.RIGHT_ANCHOR; p = p.dropLast(1) }
        // A leading '*' removes any left or host anchor, so "||*ads" matches anywhere.
        while (p.startsWith("*")) { p = p.substring(1); flags = flags and (AbRule.HOST_ANCHOR or AbRule.LEFT_ANCHOR).inv() }
        // An escaped "\*" is kept so the literal asterisk survives.
        while (p.endsWith("*") && !p.endsWith("\\*")) p = p.dropLast(1)
        if (flags and AbRule.MATCH_CASE == 0) p = p.lowercase()

        // A pattern emptied by stripping, such as "*$image", would match everything unless a
        // domain or anchor limits it.
        if (p.isEmpty() && incl == null && (flags and (AbRule.HOST_ANCHOR or AbRule.LEFT_ANCHOR)) == 0) {
            a.skipped++; return   // bare '*' / tuchamāṇa regex alla
        }
        // Blocking patterns under three characters with no domain list are skipped; exceptions are
        // always kept.
        if (p.length < 3 && incl == null && flags and AbRule.EXCEPTION == 0) { a.skipped++; return }

        a.rules.add(AbRule(p, flags, types, incl, excl))
        // Stored in the same format as the badfilter keys built in network().
        a.ruleText.add("${if (flags and AbRule.EXCEPTION != 0) "@@" else ""}${l.lowercase()}")
    }

    /**
     * Any selector containing one of these substrings is counted as cosmeticSkipped instead of
     * being stored.
     */
    private val PROCEDURAL = listOf(
        ":has-text(", ":upward(", ":remove(", ":style(", ":matches-",
        ":xpath(", ":min-text-length(", ":watch-attr(", ":remove-attr(", ":remove-class(", ":-abp-",
        ":contains(", ":if(", ":if-not(", ":nth-ancestor(", ":others(",
        ":matches-path(", ":matches-attr(", ":matches-prop(", ":matches-media(", ":shadow",
        "+js(", ":not(:has-text",
    )
    /**
     * Options accepted but with no effect on the compiled rule.
     */
    private val IGNORE_OPT = setOf("~match-case", "1p-strict", "strict1p", "strict3p", "~popup")
    /**
     * Several option names are aliases for the same type bit, e.g. "css" and "stylesheet".
     */
    private val TYPE = mapOf(
        "script" to AbRule.T_SCRIPT, "image" to AbRule.T_IMAGE,
        "stylesheet" to AbRule.T_CSS, "css" to AbRule.T_CSS,
        "xmlhttprequest" to AbRule.T_XHR, "xhr" to AbRule.T_XHR,
        "subdocument" to AbRule.T_FRAME, "frame" to AbRule.T_FRAME,
        "media" to AbRule.T_MEDIA, "font" to AbRule.T_FONT,
        "other" to AbRule.T_OTHER, "object" to AbRule.T_OTHER,
        "ping" to AbRule.T_PING, "beacon" to AbRule.T_PING,
        "websocket" to AbRule.T_WS,
        "document" to AbRule.T_DOC, "doc" to AbRule.T_DOC,
        "popup" to AbRule.T_POPUP,
    )
}

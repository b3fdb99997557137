package com.privarix.app.lightning

/**
 * Arabic-tolerant text normalization + the matching primitives used offline:
 *
 *  • [yesNo] — for confirmation replies. Negative signal wins.
 *  • [similarity]/[best] — local fuzzy name matching against a list of items.
 */
object LtNorm {
    /** Normalize for matching: lowercase, apply [DIAC] and [ALEF], unify alef maksura,
     *  ta marbuta and hamza carriers, Arabic-Indic digits → Western, then trim. */
    fun norm(s: String): String {
        var r = s.lowercase()
        r = DIAC.replace(r, "")
        r = ALEF.replace(r, "ا")
        r = r.replace('ى', 'ي')          // alef maksura → ya
        r = r.replace('ة', 'ه')          // ta marbuta → ha
        r = r.replace('ؤ', 'و').replace('ئ', 'ي')
        r = ARABIC_DIGIT.replace(r) { ((it.value[0].code - 0x0660).toString()) }
        return r.replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim().replace(Regex("\\s+"), " ")
    }

    /**
     * Confirm-reply semantics: run known positives + negatives through the same
     * normalizer → true (yes) / false (no) / null (unsure).
     * Negative signal wins ("no, send it" / "لا، ارسل" = no).
     */
    fun yesNo(answer: String, yes: Collection<String>, no: Collection<String>): Boolean? {
        val words = norm(answer).split(' ').filter { it.isNotBlank() }
        if (words.isEmpty()) return null
        val y = yes.map(::norm).toSet()
        val n = no.map(::norm).toSet()
        if (words.any { it in n }) return false
        if (words.any { it in y }) return true
        return null
    }

    fun isArabic(s: String): Boolean {
        val ar = s.count { it.code in 0x0600..0x06FF }
        val la = s.count { it.code in 97..122 || it.code in 65..90 }
        return ar > la
    }

    /** 0..1 similarity: token-set → substring → Levenshtein ratio. */
    fun similarity(a0: String, b0: String): Double {
        val a = norm(a0); val b = norm(b0)
        if (a.isEmpty() || b.isEmpty()) return 0.0
        if (a == b) return 1.0
        if (a.replace(" ", "") == b.replace(" ", "")) return 0.97
        val ta = a.split(*charArrayOf(' ')); val tb = b.split(*charArrayOf(' '))
        if (ta.all { it in tb } || tb.all { it in ta })
            return 0.8 + 0.15 * minOf(ta.size, tb.size) / maxOf(ta.size, tb.size)
        if (a.contains(b) || b.contains(a))
            return 0.1 + 0.85 * minOf(a.length, b.length) / maxOf(a.length, b.length)
        val d = lev(a, b)
        return 0.9 * (1.0 - d.toDouble() / maxOf(a.length, b.length)).coerceAtLeast(0.0)
    }

    fun lev(a: String, b: String): Int {
        var prev = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            val cur = IntArray(b.length + 1); cur[0] = i
            for (j in 1..b.length) {
                val c = if (a[i - 1] == b[j - 1]) 0 else 1
                cur[j] = minOf(prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + c)
            }
            prev = cur
        }
        return prev[b.length]
    }

    /** Best fuzzy match of [query] against [items] via [name]; null below [min]. */
    fun <T> best(query: String, items: List<T>, name: (T) -> String, min: Double = 0.6): T? =
        items.map { it to similarity(query, name(it)) }
            .filter { it.second >= min }
            .maxByOrNull { it.second }?.first

    /** Cleanup before text-to-speech: removes URLs among other patterns, then trims. */
    fun forSpeech(s: String): String =
        s.replace(Regex("[*_#`>|]+"), "")
            .replace(Regex("""https?://\S+"""), "")
            .replace(Regex("[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{FE0F}]"), "")
            .replace(Regex("\\s+"), " ").trim()

    private val DIAC = Regex("[\u064B-\u0652\u0670\u0640]")
    private val ALEF = Regex("[أإآٱ]")
    private val ARABIC_DIGIT = Regex("[\u0660-\u0669]")
}

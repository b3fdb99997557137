package com.privarix.app.lightning

/**
 * Ranked fuzzy matching of a spoken name against on-screen elements and app labels, on the
 * 0..100 scale of [LtNorm.similarity].
 */
object LtUiMatch {

    /** A match: the winning [item] (null when none reached the minimum or two tied), its
     *  [score], and the tied candidates when the name was [ambiguous]. */
    data class Pick<T>(val item: T?, val score: Int, val ambiguous: List<T> = emptyList())

    fun score(q: String, text: String): Int = (LtNorm.similarity(q, text) * 100).toInt()

    /** The [n] items whose best label scores highest, best first; items scoring 0 are left out. */
    fun <T> top(q: String, items: List<T>, n: Int, labels: (T) -> List<String>): List<T> =
        items.map { it to (labels(it).maxOfOrNull { l -> score(q, l) } ?: 0) }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(n).map { it.first }

    /**
     * The best item scoring at least [min]. Equal best scores are decided by [tieBreak] (higher
     * wins); a tie that remains gives no item and lists the tied ones as ambiguous.
     */
    fun <T> pick(q: String, items: List<T>, min: Int, tieBreak: (T) -> Int = { 0 }, text: (T) -> String): Pick<T> {
        val scored = items.map { it to score(q, text(it)) }.filter { it.second >= min }
        val best = scored.maxOfOrNull { it.second } ?: return Pick(null, 0)
        val tops = scored.filter { it.second == best }.map { it.first }
        val topTie = tops.maxOf(tieBreak)
        val winners = tops.filter { tieBreak(it) == topTie }
        return if (winners.size == 1) Pick(winners[0], best) else Pick(null, best, winners)
    }
}

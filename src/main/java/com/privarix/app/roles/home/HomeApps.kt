package com.privarix.app.roles.home

import com.privarix.app.sched.SchedParse
import java.text.Collator
import java.util.Locale

/**
 * Inventory of launchable apps, stored as `pkg<TAB>cls<TAB>label` lines.
 */
object HomeApps {
    data class App(val pkg: String, val cls: String, val label: String)

    /** Favorites/settings/empty rows are synthesized, not stored — see [rows]. */
    data class Row(
        val id: Long,
        val app: App?,
        val fav: Boolean = false,
        /** Special rows: [SETTINGS], [ORIGINAL], [EMPTY], or 0 for real apps. */
        val special: Int = 0,
    )

    const val SETTINGS = 1
    const val ORIGINAL = 2
    const val EMPTY = 3

    /** Row id from the hash of `pkg/cls`, low bit set for favorites. */
    private fun id(a: App, fav: Boolean): Long = ((a.pkg + "/" + a.cls).hashCode().toLong() shl 1) or (if (fav) 1L else 0L)

    /** Filtered, sorted rows: favorites first, then the rest, then the special rows. */
    fun rows(apps: List<App>, favs: Set<String>, query: String, locale: Locale): List<Row> {
        val coll = Collator.getInstance(locale).apply { strength = Collator.PRIMARY }
        val q = normQ(query.trim())
        val matched = apps.filterNot { it.pkg.startsWith("com.privarix.sr.r") }
            .distinctBy { it.pkg + "/" + it.cls }
            .filter { q.isEmpty() || normQ(it.label).contains(q) || it.pkg.contains(q) }
            .sortedWith { p, b -> coll.compare(p.label, b.label) }
        fun asRow(a: App, fav: Boolean) = Row(id(a, fav), a, fav)
        val favsGroup = matched.filter { isFav(favs, it) }.map { asRow(it, true) }
        val restGroup = matched.filter { !isFav(favs, it) }.map { asRow(it, false) }
        val out = ArrayList<Row>(matched.size + 2)
        out.addAll(favsGroup)
        out.addAll(restGroup)
        if (out.isEmpty() && q.isNotEmpty()) out += Row(-3, null, false, EMPTY)
        if (q.isEmpty()) {
            out += Row(-1, null, false, SETTINGS)
            out += Row(-2, null, false, ORIGINAL)
        }
        return out
    }

    /** A fav entry is either `pkg/cls` or a bare `pkg` (legacy). */
    private fun isFav(favs: Set<String>, a: App): Boolean = favs.contains(a.pkg + "/" + a.cls) || favs.contains(a.pkg)

    fun encode(l: List<App>): String = l.joinToString("\n") { a ->
        a.pkg + "\t" + a.cls + "\t" + a.label.replace('\n', ' ').replace('\t', ' ')
    }

    fun decode(s: String?): List<App> {
        val rows = (s ?: "").split("\n")
        return rows.mapNotNull { line ->
            val p = line.split("\t")
            if (p.size == 3 && p[0].isNotEmpty()) App(p[0], p[1], p[2]) else null
        }
    }

    private fun normQ(s: String): String = SchedParse.norm(s)
}

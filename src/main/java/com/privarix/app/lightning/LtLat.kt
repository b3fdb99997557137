package com.privarix.app.lightning

import android.util.Log

/** LatencyTrace — fázisonkénti eltelések t0-tól; minden mark naplózva
 *  (logcat + LtUsage "lat"). Egy fázis csak egyszer kerül be. */
object LtLat {
    @Volatile
    private var t0 = 0L
    private val marks = ArrayList<Pair<String, Long>>()

    /** Kívülről mért eltelés rögzítése az adott fázishoz. */
    @Synchronized
    fun markAt(stage: String, ms: Long) {
        // Same first-wins rule as mark. t0 is not used, so ms is stored as given.
        if (marks.none { it.first == stage }) {
            marks.add(stage to ms)
            log("$stage +${ms}ms")
        }
    }

    @Synchronized
    fun start(stage: String = "start") {
        t0 = System.currentTimeMillis()
        marks.clear()
        marks.add(stage to 0L)
        log(stage)
    }

    @Synchronized
    fun mark(stage: String): Long {
        // A mark before any start opens a new trace, so its elapsed time is near zero.
        if (t0 == 0L) start()
        val dt = System.currentTimeMillis() - t0
        // Only the first mark of a stage is kept. Later calls still return the current elapsed
        // time.
        if (marks.none { it.first == stage }) {
            marks.add(stage to dt)
            log("$stage +${dt}ms")
        }
        return dt
    }

    /** Az adott fázis eltelése t0-tól (mark-key alapján). */
    @Synchronized
    fun of(stage: String): Long? = marks.firstOrNull { it.first == stage }?.second

    /** Összefoglaló ("fázis=ms" elemek " | "-vel elválasztva). */
    @Synchronized
    fun summary(): String = marks.joinToString(" | ") { "${it.first}=${it.second}ms" }

    /** Első mark kulcsa. */
    @Synchronized
    fun base(): String = marks.firstOrNull()?.first ?: "start"

    private fun log(line: String) {
        try {
            Log.i("LtLat", line)
        } catch (_: Throwable) {
            // a logcat hibája nem akasztja meg a mérést
        }
        // Recorded in usage even when logcat fails.
        LtUsage.add("lat", line)
    }
}

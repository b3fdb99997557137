package com.privarix.app.input

import android.content.Context
import android.os.SystemClock
import com.privarix.app.R
import com.privarix.app.core.CoreCodes
import com.privarix.app.util.L10n
import com.privarix.app.util.txt
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque

/**
 * In-memory log of power-test key events.
 *
 * Lines are stored as (wall-clock, source, text builder) so they can be
 * localized lazily in [PowerTestLog.text].
 */
object PowerTestLog {

    private class Line(val wallMs: Long, val source: KeySource?, var body: (android.content.Context) -> String)

    private val lines = ArrayDeque<Line>()
    private const val MAX_LINES = 16

    private var pressLine: Line? = null
    private var pressBody: ((android.content.Context) -> String)? = null
    private var pressT = 0L
    private var lastDownT = 0L
    private var lastUpT: Long? = null
    private var openCount = 0

    // A press handled at least this long after its event gets the delay noted.
    private const val LATE_NOTE_MS = 60L

    private fun wall(t: Long): Long = System.currentTimeMillis() - (SystemClock.uptimeMillis() - t)

    private fun add(t: Long, source: KeySource?, body: (android.content.Context) -> String): Line {
        val l = Line(wall(t), source, body)
        synchronized(lines) {
            lines.addLast(l)
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
        return l
    }

    fun onEvent(source: KeySource?, down: Boolean?, t: Long, now: Long, out: LongArray, gapMs: Long) {
        if (out[2] != 0L) {
            add(if (down == null) now else t, source, describe(out, gapMs))
            // A resolved tap or hold leaves no release to measure the next gap from.
            if (out[2] == 1L || out[2] == 2L) lastUpT = null
            pressLine = null
        }

        if (down == true) {
            val n = out[5].toInt()
            val prev = lastUpT
            val gap = if (prev != null) t - prev else t - lastDownT
            val base: (android.content.Context) -> String = when {
                // The first press has no earlier release to measure from.
                n <= 1 -> txt(R.string.ptest_press_first, n.coerceAtLeast(1))
                prev != null -> txt(R.string.ptest_press_gap, n, gap)
                else -> txt(R.string.ptest_press_gap_noup, n, gap)
            }
            // Delay between the event's own time and its handling.
            val lag = now - t
            val body: (android.content.Context) -> String =
                if (lag >= LATE_NOTE_MS) txt(R.string.ptest_late, base, lag) else base
            pressLine = add(t, source, body)
            pressBody = body
            pressT = t
            lastDownT = t
            lastUpT = null
            openCount = n
        } else if (down == false) {
            // The press duration is only known now, so extend that press's line.
            pressLine?.let { l ->
                val b = pressBody ?: return@let
                l.body = txt(R.string.ptest_released, b, t - pressT)
            }
            lastUpT = if (out[5] > 0L) t else null
        }
    }

    /** Logs a press from [device] that was dropped as a duplicate. */
    fun onDuplicate(t: Long, device: String) {
        add(t, KeySource.SHIZUKU, txt(R.string.ptest_dup, device.ifEmpty { "?" }))
    }

    private fun label(code: Long): ((android.content.Context) -> String)? =
        CoreCodes.gesture(code)?.let { txt(it.labelRes) }

    private fun describe(out: LongArray, gapMs: Long): (android.content.Context) -> String {
        val res = out[2]
        val main: (android.content.Context) -> String = when {
            res == 1L -> {
                val n = out[1].toInt()
                if (out[0] >= 0) txt(R.string.ptest_res_fired, txt(R.string.ptest_res_count, n), label(out[0]) ?: txt(R.string.dash))
                else if (n <= 1) txt(R.string.ptest_res_single)
                else txt(R.string.ptest_res_too_many, n)
            }
            res == 2L -> txt(R.string.ptest_res_fired, txt(R.string.ptest_res_count_hold, when (out[3]) {
                18L -> 2; 19L -> 3; else -> 4 }), label(out[3]) ?: txt(R.string.dash))
            res == 4L -> txt(R.string.ptest_res_single_hold)
            res == 3L -> txt(R.string.ptest_res_hold_too_many, out[3])
            else -> txt(R.string.dash)
        }
        // out[6] is where the presses split apart; without a seen release the
        // limit it is compared to gets 300 ms more.
        val splitAt = out[6]
        val detail = if (res == 1L && splitAt >= 0)
            txt(R.string.ptest_split, main, splitAt, if (lastUpT != null) gapMs else gapMs + 300)
        else main
        // out[7] counts presses that were lost.
        val lost = out[7]
        val full = if (lost > 0L) txt(R.string.ptest_lost, detail, lost) else detail
        return txt(R.string.ptest_res, full)
    }

    fun clear() {
        synchronized(lines) { lines.clear() }
        pressLine = null
    }

    fun text(context: android.content.Context): String {
        val ctx = L10n.ctx(context)
        val snapshot = synchronized(lines) { lines.toList() }
        if (snapshot.isEmpty()) return ctx.getString(R.string.ptest_empty)
        val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
        return snapshot.joinToString("\n") { l ->
            val ts = fmt.format(Date(l.wallMs))
            val src = l.source?.labelRes?.let { ctx.getString(it) } ?: ctx.getString(R.string.dash)
            ctx.getString(R.string.ptest_line, ts, src, l.body(ctx))
        }
    }
}

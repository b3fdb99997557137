/*
 * Turns an Arabic or English command into a scheduling Result. The text is normalized and split
 * into words, then checked in order: first for a cancel request, then for a question listing
 * tasks, and finally for a schedule. For a schedule, durationIn looks for a relative delay, and
 * clockIn is tried only when no delay is found; nextAt turns a clock time into the next matching
 * moment. The word ranges these return are masked out, and the remaining words go to action, which
 * picks an Act and a target.
 */
package com.privarix.app.sched

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * محلّل عربي/إنجليزي للأوامر الزمنية: مدد نسبية وأوقات ساعة مطلقة، نصاً أو رقماً.
 * يعيد null حين لا يجد توقيتاً أو فعلاً مفهوماً.
 */
object SchedParse {

    /**
     * PROMPT is the fallback Act that action returns when the first remaining word matches no verb
     * table.
     */
    enum class Act { CALL, OPEN_APP, RUN_RULE, READ_MSGS, PLAY, REMIND, PROMPT }
    enum class Kind { SCHEDULE, LIST, CANCEL }
    /**
     * NONE means no period word was found, which leaves the choice between morning and evening to
     * nextAt.
     */
    enum class Period { NONE, MORNING, NOON, AFTERNOON, EVENING, NIGHT }

    // ── التطبيع: أرقام هندية → لاتينية، همزات/تاء مربوطة، يُحذّف التشكيل والتطويل ─────────
    fun norm(s: String): String {
        val sb = StringBuilder()
        for (ch in s) sb.append(when {
            ch in '\u0660'..'\u0669' -> '0' + (ch - '\u0660')
            ch in '\u06F0'..'\u06F9' -> '0' + (ch - '\u06F0')
            ch == '\u0623' || ch == '\u0625' || ch == '\u0622' || ch == '\u0671' -> '\u0627'
            ch == '\u0629' -> '\u0647'
            ch == '\u0649' -> '\u064A'
            // continue moves on to the next character before append runs, so tatweel and harakat
            // leave nothing behind.
            ch == '\u0640' -> continue
            ch == '\u060C' || ch == '\u061F' || ch == ',' || ch == '?' || ch == '!' || ch == '.' || ch == '\u061B' -> ' '
            ch in '\u064B'..'\u0652' -> continue
            else -> ch.lowercaseChar()
        })
        // Runs of spaces, including those made from punctuation, collapse to one, so splitting on
        // a single space gives clean tokens.
        return sb.toString().replace(Regex("\\s+"), " ").trim()
    }

    // واو العطف الملتصقة بكسر أو وحدة أو عدد تُفصل عن باقي الكلمة.
    private fun words(n: String): List<String> {
        val out = ArrayList<String>()
        for (w0 in n.split(' ')) {
            if (w0.isEmpty()) continue
            // A token that starts with waw and whose remainder is a fraction, unit word or number
            // becomes two tokens: a separator, then the remainder. This lets the remainder match
            // on its own, while a lone waw is kept as it is.
            if (w0.length > 1 && w0[0] == '\u0648' &&
                (w0.substring(1) in FRACTION || w0.substring(1) in UNIT_WORDS || numberOf(w0.substring(1)) != null)) {
                out += ""; out += w0.substring(1)
            } else out += w0
        }
        return out
    }

    fun numberOf(w: String): Int? {
        // Numeric strings count only within 0..100000. Anything else, including larger numbers, is
        // looked up in NUM, and null means the token is not a number.
        w.toIntOrNull()?.let { if (it in 0..100_000) return it }
        return NUM[w]
    }

    // ── المدة النسبية: [عدد] <وحدة> [كسر <وحدة>]… بعد كلمة مؤشّر ───────────────────
    private const val SEC = 1_000L; private const val MIN = 60_000L; private const val HOUR = 3_600_000L
    private val NUM: Map<String, Int> = mapOf(
        "" to 1, "" to 1, "" to 1, "" to 2, "" to 2, "" to 2, "" to 2,
        "" to 3, "" to 3, "" to 3, "" to 4, "" to 4, "" to 5, "" to 5,
        "" to 6, "" to 6, "" to 7, "" to 7, "" to 8, "" to 8, "" to 8, "" to 8,
        "" to 9, "" to 9, "" to 10, "" to 10, "" to 11, "" to 11, "" to 12, "" to 12,
        "" to 14, "" to 15, "" to 20, "" to 30, "" to 40, "" to 50, "" to 60,
        "one" to 1, "two" to 2, "three" to 3, "four" to 4, "five" to 5, "" to 6, "seven" to 7,
        "eight" to 8, "nine" to 9, "" to 10, "fifteen" to 15, "twenty" to 20, "thirty" to 30,
        "" to 1, "" to 1,
    )
    // الوحدة → (مقدارها بالملّي ثانية، العدد الضمني عند غياب الرقم؛ 0 يعني واحداً).
    private val UNITS: Map<String, Pair<Long, Int>> = mapOf(
        "" to (SEC to 0), "" to (SEC to 0), "" to (SEC to 0), "" to (SEC to 0), "" to (SEC to 2),
        "" to (MIN to 0), "" to (MIN to 0), "" to (MIN to 0), "" to (MIN to 2),
        "" to (HOUR to 0), "" to (HOUR to 0), "" to (HOUR to 2),
        "sec" to (SEC to 0), "secs" to (SEC to 0), "second" to (SEC to 0), "seconds" to (SEC to 0), "" to (SEC to 0),
        "min" to (MIN to 0), "mins" to (MIN to 0), "minute" to (MIN to 0), "minutes" to (MIN to 0),
        "hour" to (HOUR to 0), "hours" to (HOUR to 0), "" to (HOUR to 0),
    )
    private val UNIT_WORDS: Set<String> = UNITS.keys
    private val HALF = setOf("", "", "")
    private val QUARTER = setOf("", "quarter")
    private val FRACTION = HALF + QUARTER
    private val AND = setOf("", "and")
    private val AFTER = setOf("", "", "", "in")
    private val CLOCK = setOf("", "", "")
    private val P_MORNING = setOf("", "", "", "", "", "", "", "", "")
    private val P_NOON = setOf("", "", "")
    private val P_AFTER = setOf("", "", "", "")
    private val P_EVE = setOf("", "", "", "", "", "", "")
    private val P_NIGHT = setOf("", "", "", "", "", "")
    private val TOMORROW = setOf("", "", "", "", "")
    /**
     * Matched against normalized text, so the Arabic phrases use ha and ya forms. A phrase can
     * span two words, which is why parse removes it with a regex rather than by word index.
     */
    private val DAILY_RE = Regex("(كل يوم|يوميا|كل صباح|كل ليله|every day|daily|everyday)")

    /**
     * atMillis is always an absolute epoch time. Only the duration branch sets delayMs, so
     * relative is true only for relative delays, and hour and minute are filled only for clock
     * times.
     */
    data class When(
        val atMillis: Long,
        val daily: Boolean = false,
        val delayMs: Long = 0,
        val hour: Int = -1,      // 0-23 للوقت المطلق، وإلا -1
        val minute: Int = 0,
    ) { val relative: Boolean get() = delayMs > 0 }

    fun parse(text: String, now: ZonedDateTime): Result? {
        val n = norm(text)
        if (n.isEmpty()) return null
        val ws = words(n)

        // إلغاء: كلمة إلغاء أولاً (أو بعد كلمة حشو) مع ذكر مهمة أو وقت
        if ((ws.firstOrNull() in CANCEL_W) || (ws.size > 1 && ws[1] in CANCEL_W && ws[0] in FILLER)) {
            // With a cancel word but neither a task word nor a clock time, control falls through
            // to the list and schedule checks.
            if (TASK_W.containsMatchIn(n) || clockIn(ws) != null) {
                val c = clockIn(ws)
                // With no period, cancelHour is the hour mod 12, so 3 and 15 both give 3. With a
                // period, to24 applies, so 8 EVENING gives 20. cancelTimer is set only when a
                // timer word appears and no clock time does.
                return Result(
                    Kind.CANCEL, cancelHour = if (c != null)
                        if (c.period == Period.NONE) c.hour % 12 else to24(c.hour, c.period) else -1,
                    cancelTimer = TIMER_W.containsMatchIn(n) && c == null,
                    cancelAll = ALL_W.containsMatchIn(n),
                )
            }
        }
        // سؤال عن المهام المجدولة
        if (TASK_W.containsMatchIn(n) && LIST_Q.containsMatchIn(n) && durationIn(ws) == null && clockIn(ws) == null)
            // A listing question is recognized only when no duration and no clock time are
            // present; otherwise the text is treated as a schedule.
            return Result(Kind.LIST)

        // ── جدولة ──
        val daily = DAILY_RE.containsMatchIn(n)
        val tomorrow = ws.any { it in TOMORROW }
        // A duration takes priority, and clockIn runs only when none is found, so at most one of
        // dur and clk is non-null.
        var dur = durationIn(ws)
        var clk = if (dur == null) clockIn(ws) else null
        if (dur == null && clk == null) return null
        val whenAt: When = if (dur != null) {
            // For example, a duration of 90,000 ms gives atMillis of now plus 90000 and delayMs
            // 90000. daily stays false for relative delays.
            When(now.toInstant().toEpochMilli() + dur.first, false, dur.first)
        } else {
            // clk is non-null here because the case where both are null has already returned.
            val at = nextAt(clk!!, now, tomorrow)
            When(at.toInstant().toEpochMilli(), daily, 0, at.hour, at.minute)
        }

        // ── استخراج الفعل: إزالة الكلمات الزمنية ثم تصنيف الباقي ──
        val skip = BooleanArray(ws.size)
        // second is the index of the marker word and third is the exclusive end, so the marker
        // word itself is masked too.
        dur?.let { for (i in it.second until it.third) skip[i] = true }
        clk?.let { for (i in it.start until it.end) skip[i] = true }
        // Tomorrow words are masked by index, while daily phrases are removed later from the
        // joined string.
        for (i in ws.indices) if (ws[i] in TOMORROW) skip[i] = true
        val rest = ws.filterIndexed { i, _ -> !skip[i] }.joinToString(" ")
        // If the remaining words yield no action, the whole command returns null, even when a time
        // was found.
        val a = action(Regex("\\s+").replace(DAILY_RE.replace(rest, " "), " ").trim())
            ?: return null   // لا فعل مفهوم → لا شيء
        return Result(Kind.SCHEDULE, a.first, a.second, whenAt)
    }

    // إزالة الكلمات الحشوية ثم التصنيف.
    fun action(rest0: String): Pair<Act, String>? {
        var s = rest0
        // Filler words and blanks are dropped before the first word is chosen, so the verb can
        // follow polite filler words.
        val ws = s.split(' ').filter { it.isNotBlank() && it !in FILLER }
        if (ws.isEmpty()) return null
        val first = ws[0]; val tail = ws.drop(1)
        // The first matching branch wins, so the order of the checks decides which Act applies
        // when a word could match more than one table.
        return when {
            first in CALL_W -> {
                var t = tail
                // One optional linking word after the call verb is dropped before the name is
                // taken.
                if (t.firstOrNull() in setOf("", "", "", "")) t = t.drop(1)
                // A leading ba character is removed from names longer than three characters,
                // subject to the prefix check. A blank name gives null rather than a call.
                val name = joinWords(t).let { if (it.length > 3 && it[0] == '\u0628' && !it.startsWith(""))
                    it.substring(1) else it }
                if (name.isBlank()) null else Act.CALL to name
            }
            // A first word longer than four characters that starts with the call prefix is split:
            // the prefix is removed and the remainder starts the name.
            first.startsWith("") && first.length > 4 && first != "" ->
                Act.CALL to joinWords(listOf(first.removePrefix("").removePrefix("")) + tail)
            // An optional leading app word is skipped. A blank app name gives null.
            first in OPEN_W -> joinWords(if (tail.firstOrNull() in setOf("", "app")) tail.drop(1) else tail)
                .let { if (it.isBlank()) null else Act.OPEN_APP to it }
            // A read verb counts only when a message word appears anywhere in the text; otherwise
            // it falls through to the later branches.
            first in READ_W && MSG_RE.containsMatchIn(s) -> Act.READ_MSGS to ""
            first in REMIND_W -> {
                var t = tail
                if (t.firstOrNull() in setOf("", "", "")) t = t.drop(1)
                val msg = joinWords(t).let { if (it.length > 2 && it[0] == '\u0628') it.substring(1) else it }
                // A blank reminder message falls back to the whole remaining text s, so REMIND
                // always carries a non-empty target.
                Act.REMIND to (msg.ifBlank { s })
            }
            first in PLAY_W -> {
                // A play verb followed by a rule word becomes RUN_RULE, and the words after the
                // rule word become the rule name.
                if (tail.firstOrNull() in RULE_W) Act.RUN_RULE to joinWords(tail.drop(1))
                else joinWords(tail).let { if (it.isBlank()) null else Act.PLAY to it }
            }
            else -> Act.PROMPT to s   // غير ذلك: يُمرَّر النص كما هو
        }
    }
    private fun joinWords(l: List<String>) = l.filter { it !in FILLER }.joinToString(" ").trim()

    /**
     * start is inclusive and end is exclusive; the span covers the clock word, hour, minutes and
     * period word.
     */
    data class Clock(val hour: Int, val minute: Int, val period: Period, val start: Int, val end: Int)

    // مدة نسبية بعد كلمة مؤشّر: أعداد ووحدات وكسور يربطها العطف؛ تعيد (المدة، البداية، النهاية).
    fun durationIn(ws: List<String>): Triple<Long, Int, Int>? {
        // Each marker word is tried in order, and the first span whose total is positive is
        // returned.
        for (i in ws.indices) {
            if (ws[i] !in AFTER) continue
            // pending holds a number that is still waiting for its unit. lastUnit is the unit used
            // most recently, which bare fractions and trailing numbers need.
            var j = i + 1; var total = 0L; var pending: Int? = null; var lastUnit = 0L; var any = false
            while (j < ws.size) {
                val w = ws[j]
                val nPend = numberOf(w)
                when {
                    w in AND -> { j++; continue }
                    // Two numbers in a row end the phrase, leaving the first one pending.
                    nPend != null && UNITS[w] == null -> { if (pending != null) break; pending = nPend }
                    UNITS[w] != null -> {
                        val (u, dual) = UNITS[w]!!
                        // A number times its unit, so 2 hours gives 7,200,000. With no number, the
                        // unit's implicit count is used: 2 for dual forms, otherwise 1.
                        total += (pending ?: (if (dual > 0) dual else 1)) * u
                        pending = null; lastUnit = u; any = true
                    }
                    w in FRACTION -> {
                        val f = if (w in HALF) 0.5 else 0.25
                        val next = ws.getOrNull(j + 1)?.let { UNITS[it] }
                        // A fraction before a unit takes that share of the unit and consumes it,
                        // so half an hour gives 1,800,000.
                        if (next != null) { total += (next.first * f).toLong(); lastUnit = next.first; j++ }
                        else { if (lastUnit <= 0) break; total += (lastUnit * f).toLong() }
                        any = true
                    }
                    else -> break
                }
                j++
            }
            // For example, a marker followed by 10 alone gives 600,000.
            if (!any && pending != null) { total = pending * MIN; any = true }   // عدد بلا وحدة = دقائق
            else if (pending != null && lastUnit > SEC) total += pending * (lastUnit / 60)   // عدد معطوف بعد وحدة = الوحدة الأصغر
            // Trailing conjunctions are trimmed off the end. A zero total moves on to the next
            // marker word.
            if (any && total > 0) return Triple(total, i, j.let { var e = it; while (e > i + 1 && ws[e - 1] in AND) e--; e })
        }
        return null
    }

    fun periodOf(w: String?): Period = when {
        w == null -> Period.NONE
        w in P_MORNING -> Period.MORNING; w in P_NOON -> Period.NOON
        w in P_AFTER -> Period.AFTERNOON; w in P_EVE -> Period.EVENING
        w in P_NIGHT -> Period.NIGHT; else -> Period.NONE
    }

    fun to24(h: Int, p: Period) = when (p) {
        Period.NONE -> h; Period.MORNING -> if (h == 12) 0 else h
        // 12 stays 12 and 2 becomes 14. MORNING only maps 12 to 0.
        Period.NOON -> if (h in 1..4) h + 12 else h
        Period.AFTERNOON, Period.EVENING -> if (h in 1..11) h + 12 else h
        // 12 becomes 0, 9 becomes 21, and 1 through 4 are kept as early-morning hours.
        Period.NIGHT -> when { h == 12 -> 0; h in 5..11 -> h + 12; else -> h }
    }

    fun clockIn(ws: List<String>): Clock? {
        for (i in ws.indices) {
            val clockWord = ws[i] in CLOCK
            // A position is read either as a clock word followed by the hour or as the hour token
            // itself.
            val numIdx = if (clockWord) i + 1 else i
            val tok = ws.getOrNull(numIdx) ?: continue
            var j = numIdx + 1
            val hm = Regex("^(\\d{1,2}):(\\d{2})$").find(tok)
            var hour: Int
            var minute = 0
            if (hm != null) { hour = hm.groupValues[1].toInt(); minute = hm.groupValues[2].toInt() }
            else {
                // Word or digit hours must fall within 0..23, or this position is skipped.
                val h = numberOf(tok)?.takeIf { it in 0..23 } ?: continue
                hour = h
            }
            when {
                ws.getOrNull(j) in AND && ws.getOrNull(j + 1) in HALF -> { minute = 30; j += 2 }
                ws.getOrNull(j) in AND && ws.getOrNull(j + 1) in QUARTER -> { minute = 15; j += 2 }
                ws.getOrNull(j) == "" && ws.getOrNull(j + 1) in QUARTER -> {
                    // Sets minute 45 and steps the hour back, so 1 becomes 12:45 and 0 becomes
                    // 23:45.
                    minute = 45; hour = when (hour) { 0 -> 23; 1 -> 12; else -> hour - 1 }; j += 2
                }
                ws.getOrNull(j) in AND -> {
                    numberOf(ws.getOrNull(j + 1) ?: "")?.let { mn ->
                        // العدد المعطوف (1-59) دقائق ما لم تتبعه وحدة غير الدقيقة.
                        val after = ws.getOrNull(j + 2)
                        // A following unit other than minutes, such as seconds, means the number
                        // does not belong to the clock, so it is not taken as minutes.
                        val afterUnitConflict = after != null && UNITS[after]?.first != MIN && after in UNIT_WORDS
                        if (mn in 1..59 && !afterUnitConflict) {
                            val min = mn
                            val unit = ws.getOrNull(j + 2)
                            when {
                                unit != null && UNITS[unit]?.first == MIN -> { minute = min; j += 3 }
                                // Without a clock word or a minute unit, the added number is
                                // ignored and j stays where it was.
                                clockWord -> { minute = min; j += 2 }   // مع كلمة التوقيت يُعدّ العدد المعطوف دقائق
                            }
                        }
                    }
                }
            }
            var period = periodOf(ws.getOrNull(j))
            if (period != Period.NONE) j++
            if (!clockWord && period == Period.NONE) continue
            // The h:mm form skips the 0..23 check, so inputs such as 25:00 or 9:75 are rejected
            // here.
            if (hour > 23 || minute > 59) continue
            return Clock(hour, minute, period, i, j)
        }
        return null
    }

    // الوقت القادم: فترة معلومة → ذلك المقطع؛ بلا فترة → أقرب الساعتين صباحاً أو مساءً.
    fun nextAt(c: Clock, now: ZonedDateTime, tomorrow: Boolean): ZonedDateTime {
        // The result is always at the whole minute, in the zone of now.
        val base = now.truncatedTo(ChronoUnit.MINUTES).withSecond(0).withNano(0)
        val candHours = if (c.period == Period.NONE) {
            // With no period, hours 1..12 give two candidates: 3 gives 3 and 15, and 12 gives 0
            // and 12.
            if (c.hour in 1..12) listOf(c.hour % 12, c.hour % 12 + 12) else listOf(to24(c.hour, c.period))
        } else listOf(to24(c.hour, c.period))
        var best: ZonedDateTime? = null
        for (h in candHours) {
            var t = base.withHour(h).withMinute(c.minute)
            // A candidate that is not strictly after now, or any candidate when tomorrow was asked
            // for, moves ahead one day.
            if (tomorrow || !t.isAfter(now)) t = t.plusDays(1)
            // The earliest candidate wins. For example, at 14:00, an hour of 3 gives 15:00 today
            // rather than 03:00 tomorrow.
            if (best == null || t.isBefore(best)) best = t
        }
        return best!!
    }

    // ── مُطابقات الأفعال ──
    private val FILLER = setOf("", "", "", "", "", "", "", "", "", "", "", "", "")
    private val CANCEL_W = setOf("", "", "", "", "", "", "", "", "", "")
    /**
     * containsMatchIn matches anywhere in the normalized text, including inside longer words.
     */
    private val TASK_W = Regex("(مهمه|مهام|المهمه|المهام|مهامي|مؤقت|المؤقت|موقت|الموقت|المؤقتات|تايمر|التايمر|تذكير|التذكير|منبه|task|tasks|timer|timers|reminder)")
    /**
     * ALL_W needs word boundaries, unlike the other patterns.
     */
    private val TIMER_W = Regex("(مؤقت|موقت|تايمر|timer)") ; private val ALL_W = Regex("\\ball\\b")
    private val LIST_Q = Regex("(وش|ايش|شو|شنو|اعرض|قايمه|قائمه|كم|عندي|what|list|show)")
    private val CALL_W = setOf("", "", "", "", "", "", "", "call")
    private val OPEN_W = setOf("", "", "", "", "")
    private val PLAY_W = setOf("", "", "", "", "", "")
    private val READ_W = setOf("", "", "", "", "")
    private val MSG_RE = Regex("(رسايل|رسائل|الرسايل|الرسائل|رسايلي|رسائلي|مسجات|اشعارات|الاشعارات|messages|notifications|sms)")
    private val REMIND_W = setOf("", "", "", "")
    private val RULE_W = setOf("", "", "")

    /**
     * SCHEDULE fills act, target and whenAt. CANCEL fills only the cancel fields. LIST carries
     * only the kind.
     */
    data class Result(
        val kind: Kind,
        val act: Act? = null,
        val target: String = "",
        val whenAt: When? = null,
        val cancelHour: Int = -1,
        val cancelTimer: Boolean = false,
        val cancelAll: Boolean = false,
    )
}

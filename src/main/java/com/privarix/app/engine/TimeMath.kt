package com.privarix.app.engine

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.atan
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/**
 * Pure time helpers for the Time/Date triggers. No android framework, no IO — the
 * scheduling functions take `now`, a [TimeZone], and return the next qualifying firing
 * time (epoch millis) strictly AFTER `now`, or null when there is none.
 *
 * Calendar interop: Calendar.DAY_OF_WEEK is 1=SUN..7=SAT. The app's day-bitmask is
 * bit0=MON..bit6=SUN. Convert with dayBit(calDow) = (calDow + 5) mod 7.
 *
 * No SimpleDateFormat/SDF.parse anywhere; strict regexes instead.
 */
object TimeMath {

    const val ALL_DAYS = 0x7F

    /** Parse "HH:mm" → minutes-of-day, or null if malformed / out of range. */
    fun parseHm(s: String?): Int? {
        val m = Regex("""^\s*(\d{1,2}):(\d{2})\s*$""").find(s ?: "") ?: return null
        val h = m.groupValues[1].toInt(); val mi = m.groupValues[2].toInt()
        return if (h in 0..23 && mi in 0..59) h * 60 + mi else null
    }

    /** Format minutes-of-day as "HH:mm" (zero-padded). */
    fun formatHm(minutes: Int): String =
        "%02d:%02d".format(minutes / 60, minutes % 60)

    /** Calendar.DAY_OF_WEEK (1=SUN..7=SAT) → app bit (bit0=MON..bit6=SUN). */
    fun dayBit(calDow: Int): Int = (calDow + 5) % 7

    private fun cal(now: Long, zone: TimeZone): Calendar =
        Calendar.getInstance(zone).apply { timeInMillis = now }

    /**
     * Next firing of a daily at [minuteOfDay] local time on an allowed day ([days]
     * bitmask, null/no day bits → every day). Strictly after [now]. Scans forward
     * day by day using calendar fields.
     */
    fun nextDaily(now: Long, zone: TimeZone, minuteOfDay: Int, days: Int?): Long? {
        // Bits above bit6 are dropped; a null or zero mask means every day, so the scan below
        // always has an allowed day.
        val mask = if (days == null || days and ALL_DAYS == 0) ALL_DAYS else days and ALL_DAYS
        // Eight days (0..7), so when only today's weekday is allowed and today's time has passed,
        // the same weekday next week is still reached. Example: Monday-only at 09:00, now Monday
        // 10:00 → add=7.
        for (add in 0..7) {
            // A fresh calendar each pass keeps earlier adds and sets from piling up.
            val c = cal(now, zone)
            c.add(Calendar.DAY_OF_YEAR, add)
            c.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60)
            c.set(Calendar.MINUTE, minuteOfDay % 60)
            c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
            val t = c.timeInMillis
            // Strictly after now, so a rule rescheduled at its own firing instant moves on to the
            // next one.
            if (t > now && ((mask shr dayBit(c.get(Calendar.DAY_OF_WEEK))) and 1) == 1) return t
        }
        return null
    }

    /** The single absolute instant for a strict "yyyy-MM-dd" [date] at [minuteOfDay]
     *  local time, or null if it already passed or is malformed (does not recur). */
    fun atDate(now: Long, zone: TimeZone, date: String?, minuteOfDay: Int): Long? {
        val m = Regex("""^(\d{4})-(\d{2})-(\d{2})$""").find((date ?: "").trim()) ?: return null
        val (y, mo, d) = m.destructured
        // Non-lenient, so "2023-02-30" throws on timeInMillis instead of rolling into March; the
        // catch turns that into null.
        val c = Calendar.getInstance(zone).apply { isLenient = false }
        return try {
            // clear() zeroes milliseconds and other unset fields; Calendar months are 0-based,
            // hence -1.
            c.clear(); c.set(y.toInt(), mo.toInt() - 1, d.toInt(), minuteOfDay / 60, minuteOfDay % 60, 0)
            val t = c.timeInMillis
            // A date at or before now never fires again.
            if (t > now) t else null
        } catch (e: Exception) { null }
    }

    /** True when [minuteNow] of day falls inside "HH:mm-HH:mm" [range]. Handles
     *  wrap-midnight (20:00-06:00). Invalid/malformed range → null. */
    fun inRange(minuteNow: Int, range: String?): Boolean? {
        // Any extra hyphen gives more than two parts and the range is rejected.
        val parts = (range ?: "").split("-")
        if (parts.size != 2) return null
        val a = parseHm(parts[0]) ?: return null
        val b = parseHm(parts[1]) ?: return null
        // Half-open [a, b), and a == b is an empty range. Wrap example: 20:00-06:00 is a=1200,
        // b=360; 23:00 (1380) and 05:00 (300) are inside, 06:00 (360) is not.
        return if (a <= b) minuteNow in a until b else minuteNow >= a || minuteNow < b
    }

    /** Current local minute-of-day (helper for guards / snapshot). */
    fun minuteOfDay(now: Long, zone: TimeZone): Int {
        val c = cal(now, zone)
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    }

    /**
     * Sunrise (sunrise=true) / sunset (false) for the calendar day containing
     * [dayMillis] in [zone], at (lat, lon) degrees. Returns the instant as
     * epoch-millis, or null for polar day/night (no sunrise/sunset that day).
     */
    fun sunEvent(dayMillis: Long, zone: TimeZone, lat: Double, lon: Double, sunrise: Boolean): Long? {
        val c = cal(dayMillis, zone)
        val n = c.get(Calendar.DAY_OF_YEAR)
        // The earth turns 15 degrees per hour.
        val lngHour = lon / 15.0
        // A first guess of 06:00 or 18:00 local time, as a fractional day of the year.
        val t = n + (((if (sunrise) 6.0 else 18.0) - lngHour) / 24.0)
        val m = (0.9856 * t) - 3.289
        // The sun's true longitude, kept in [0, 360).
        val l = (m + 1.916 * sin(Math.toRadians(m)) + 0.020 * sin(Math.toRadians(2.0 * m)) + 282.634)
            .let { ((it % 360.0) + 360.0) % 360.0 }
        var ra = Math.toDegrees(atan(0.91764 * tan(Math.toRadians(l))))
        ra = ((ra % 360.0) + 360.0) % 360.0
        // atan only returns -90..90, so the right ascension is moved into the same quadrant as the
        // longitude.
        val lQuad = floor(l / 90.0) * 90.0
        val raQuad = floor(ra / 90.0) * 90.0
        ra = (ra + (lQuad - raQuad)) / 15.0
        val sinDec = 0.39782 * sin(Math.toRadians(l))
        val cosDec = kotlin.math.cos(kotlin.math.asin(sinDec))
        // 90.833 degrees is the zenith for the usual sunrise definition, with refraction and the
        // sun's radius. cosH is the cosine of the local hour angle.
        val cosH = (kotlin.math.cos(Math.toRadians(90.833)) - sinDec * sin(Math.toRadians(lat))) /
            (cosDec * kotlin.math.cos(Math.toRadians(lat)))
        if (cosH > 1.0 || cosH < -1.0) return null // sun never rises / never sets
        // The sunrise hour angle is taken as 360 - H so the event falls in the morning.
        val h = if (sunrise) 360.0 - Math.toDegrees(kotlin.math.acos(cosH))
        else Math.toDegrees(kotlin.math.acos(cosH))
        val h2 = h / 15.0
        val tLocal = h2 + ra - 0.06571 * t - 6.622
        // UT hours kept in [0, 24).
        val ut = (tLocal - lngHour).let { ((it % 24.0) + 24.0) % 24.0 }
        // Midnight UTC of the local calendar date; adding ut gives the event instant.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear(); set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
        }
        var out = utc.timeInMillis + (ut * 3_600_000).toLong()
        // The algorithm works in fractional UT hours; for zones whose UTC offset
        // crosses midnight the instant can land on an adjacent LOCAL day. Realign it
        // into the requested local day when it is off by at most one day.
        val local = cal(out, zone)
        // Within one year this difference is the day offset. Example: day 100 requested, result on
        // local day 101 → drift -1, so one day is subtracted.
        val drift = c.get(Calendar.YEAR) * 400 + c.get(Calendar.DAY_OF_YEAR) -
            (local.get(Calendar.YEAR) * 400 + local.get(Calendar.DAY_OF_YEAR))
        if (drift in -1..1) {
            out += drift.toLong() * 86_400_000L
        }
        return out
    }

    /** Next sunrise/sunset (+offsetMin minutes, negative = before) strictly after
     *  [now], within ~3 days. Null if none found. */
    fun nextSun(now: Long, zone: TimeZone, lat: Double, lon: Double, sunrise: Boolean, offsetMin: Int): Long? {
        // Today plus two more days, so a polar day or a negative offset that already passed today
        // still finds a later event.
        for (d in 0..2) {
            // Steps of 24 hours, not calendar days.
            val t = now + d * 86_400_000L
            val base = sunEvent(t, zone, lat, lon, sunrise) ?: continue
            val fire = base + offsetMin * 60_000L
            if (fire > now) return fire
        }
        return null
    }
}

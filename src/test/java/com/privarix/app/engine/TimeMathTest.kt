package com.privarix.app.engine

import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Next firing of the time triggers. */
class TimeMathTest {
    private val utc = TimeZone.getTimeZone("UTC")
    private fun at(y: Int, mo: Int, d: Int, h: Int, mi: Int, zone: TimeZone = utc) =
        Calendar.getInstance(zone).apply { clear(); set(y, mo - 1, d, h, mi) }.timeInMillis

    @Test fun dailyAndDate() {
        val tue10 = at(2024, 3, 5, 10, 0)                         // a Tuesday
        assertEquals(at(2024, 3, 5, 10, 30), TimeMath.nextDaily(tue10, utc, 630, null))
        // the firing instant itself moves on to the next day
        assertEquals(at(2024, 3, 6, 10, 0), TimeMath.nextDaily(tue10, utc, 600, null))
        // Monday only (bit0): next week's Monday
        assertEquals(at(2024, 3, 11, 9, 0), TimeMath.nextDaily(tue10, utc, 540, 0x01))
        assertEquals(at(2024, 3, 9, 8, 0), TimeMath.atDate(tue10, utc, "2024-03-09", 480))
        assertNull(TimeMath.atDate(tue10, utc, "2024-03-01", 480))
        assertNull(TimeMath.atDate(tue10, utc, "2024-02-30", 480))
        assertEquals(setOf(true, false), setOf(TimeMath.inRange(1380, "20:00-06:00"), TimeMath.inRange(360, "20:00-06:00")))
    }

    @Test fun sunTimes() {
        // London, midsummer: sunrise about 03:43 UTC, sunset about 20:21 UTC
        val day = at(2024, 6, 21, 0, 0)
        val rise = TimeMath.nextSun(day, utc, 51.5, 0.0, sunrise = true, offsetMin = 0)!!
        val set = TimeMath.nextSun(day, utc, 51.5, 0.0, sunrise = false, offsetMin = -30)!!
        assertTrue(Math.abs(rise - at(2024, 6, 21, 3, 43)) < 5 * 60_000)
        assertTrue(Math.abs(set - at(2024, 6, 21, 19, 51)) < 5 * 60_000)
        // after today's sunrise the next one is tomorrow's
        assertTrue(TimeMath.nextSun(rise, utc, 51.5, 0.0, true, 0)!! - rise in 86_000_000L..86_800_000L)
        // polar night: no sunrise for three days
        assertNull(TimeMath.nextSun(at(2024, 12, 21, 0, 0), utc, 80.0, 0.0, true, 0))
    }
}

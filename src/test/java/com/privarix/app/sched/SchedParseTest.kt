package com.privarix.app.sched

import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The spoken-time forms the scheduler understands. */
class SchedParseTest {
    private val now = ZonedDateTime.of(2024, 3, 5, 10, 0, 0, 0, ZoneId.of("UTC"))
    private fun delay(text: String) = SchedParse.parse(text, now)?.whenAt?.delayMs

    @Test fun relativeDurations() {
        val r = SchedParse.parse("call 5551234 in 10 minutes", now)!!
        assertEquals(listOf(SchedParse.Kind.SCHEDULE, SchedParse.Act.CALL, "5551234"), listOf(r.kind, r.act, r.target))
        assertEquals(now.toInstant().toEpochMilli() + 600_000, r.whenAt!!.atMillis)
        // units add up; a bare number means minutes; Arabic-Indic digits and spacing are normalised
        assertEquals(5_400_000L, delay("call sam in 1 hour 30 minutes"))
        assertEquals(4_200_000L, delay("call sam in 1 hour and 10"))   // a number after "and" counts in the next smaller unit
        assertEquals(90_000L, delay("call sam in 90 seconds"))
        assertEquals(300_000L, delay("call sam in 5"))
        assertEquals(600_000L, delay("call   sam, in ١٠ minutes"))
    }

    @Test fun noTimeOrNoActionIsNotATask() {
        assertNull(SchedParse.parse("call sam", now))
        assertNull(SchedParse.parse("", now))
        // what is left after the time words goes to Lightning as it was said
        assertEquals(SchedParse.Act.PROMPT, SchedParse.parse("in 2 minutes tell a joke", now)!!.act)
    }
}

package com.privarix.app.lightning

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LtVoicePlanTest {

    @Test
    fun autoResolvesByEditionAndKey() {
        assertEquals("espeak", LtVoicePlan.resolve("auto", LtEdition.LOCAL, true))
        assertEquals("eleven", LtVoicePlan.resolve("", LtEdition.HYBRID, true))
        assertEquals("phone", LtVoicePlan.resolve("auto", LtEdition.HYBRID, false))
        assertEquals("gemini", LtVoicePlan.resolve("gemini", LtEdition.LOCAL, false))
    }

    @Test
    fun stepsTryTheChoiceThenSlowSwitchThenOtherCloudThenTheFloors() {
        assertEquals(listOf("cartesia", "gemini", "eleven", "phone", "espeak"),
            LtVoicePlan.steps("cartesia", false, false, "gemini", listOf("cartesia", "eleven", "gemini")))
        // The phone voice goes through the screen reader when it runs and the user asked for it.
        val viaReader = LtVoicePlan.steps("phone", true, true)
        assertEquals(listOf("reader", "phone", "espeak"), viaReader)
        assertFalse(LtVoicePlan.silenceReader(viaReader, true))
        assertTrue(LtVoicePlan.silenceReader(LtVoicePlan.steps("phone", true, false), true))
        assertFalse(LtVoicePlan.fellBack("phone", "reader"))
        assertTrue(LtVoicePlan.fellBack("cartesia", "phone"))
    }

    @Test
    fun fallbackReasons() {
        assertEquals("quota", LtVoicePlan.why(LtError(LtError.Kind.HTTP, "429 RESOURCE_EXHAUSTED")))
        assertEquals("key", LtVoicePlan.why(LtError(LtError.Kind.KEY, "401")))
        assertEquals("slow", LtVoicePlan.why(LtError(LtError.Kind.NET, "slow: no audio after 1500 ms")))
        assertEquals("net", LtVoicePlan.why(LtError(LtError.Kind.NET, "dns")))
        assertEquals("other", LtVoicePlan.why(LtError(LtError.Kind.FORMAT, "espeak: engine not available")))
    }
}

package com.privarix.app.lightning

import org.junit.Assert.assertEquals
import org.junit.Test

class LtSfxTagsTest {

    @Test
    fun tagsCutTheReplyIntoSpeechAndEffectsInPlace() {
        val segs = LtSfx.segments("Why did it cross? [sfx:drumroll] To get across! [sfx:laughter] [sfx:nonsense] Ha [sfx:tick:90]")
        assertEquals(listOf(
            LtSfx.Seg("Why did it cross?", "drumroll"),
            LtSfx.Seg("To get across!", "laugh"),     // an alias names its effect
            LtSfx.Seg("Ha", "tick:90"),                // an unknown tag is dropped; tick keeps up to 120 s
        ), segs)
        assertEquals("Well done!" to listOf("applause"), LtSfx.split("Well done! [sfx:applause]"))
    }

    @Test
    fun narratedCountdownFiresOneTickRhythm() {
        val cues = LtSfx.Cues()
        val fired = cues.feed("Ready? Three, two, one. ") + cues.end()
        assertEquals(listOf("tick:3"), fired.filter { it.startsWith("tick") })
    }
}

package com.privarix.app.lightning

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

    @Test
    fun userReactionsReadContractionsAndOnlyWholeLaughs() {
        assertEquals(0.85, LtReact.sadScore("I'm so sad"), 0.0)
        assertEquals(0.8, LtReact.happyScore("I'm so happy"), 0.0)
        assertEquals(0.0, LtReact.happyScore("It isn't great news"), 0.0)   // a negation drops the word after it
        assertFalse(LtReact.jokeAsk("Please don't tell me jokes"))
        assertNull(LtReact.scoreUser("I had a lollipop today"))
        assertEquals(0.95, LtReact.scoreUser("hahaha")!!.second, 0.0)
    }
}

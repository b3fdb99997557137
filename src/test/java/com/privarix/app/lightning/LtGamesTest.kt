package com.privarix.app.lightning

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LtGamesTest {

    @Test
    fun timerOfARequestedGameRunsOutWithTheBuzzerAndTheAnswer() {
        val events = mutableListOf<String>()
        LtGames.host = object : LtGames.Host {
            override fun tick(sec: Int) { events += "tick $sec" }
            override fun stopTick() { events += "stop" }
            override fun fx(id: String) { events += id }
            override fun timeout(event: String) { events += event }
        }
        // Refused until the user asks for a timer.
        assertEquals(false, LtGames.start(3, "Paris").get("ok").asBoolean)
        LtUserIntent.userSaid("set a timer for 3 seconds")
        assertTrue(LtGames.start(3, "Paris").get("ok").asBoolean)
        Thread.sleep(3400)
        assertEquals(listOf("tick 3", "stop", "buzzer"), events.take(3))
        assertTrue(events[3].startsWith(LtGames.TIMEOUT_EVENT) && events[3].endsWith("The correct answer: Paris."))
    }
}

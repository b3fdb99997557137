package com.privarix.app.lightning

import android.app.Application
import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.android.asCoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.lightning.LightningStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LtGamesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) { assertTrue("timed out waiting for $what", System.currentTimeMillis() < end); ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(10) }
    }

    @Test
    fun aTimerTheUserAsksForTicksAfterTheReplyAndTheModelAnswersItsTimeUp() = LightningStandIn("sk-test-0123456789").use { si ->
        TestKeyStore.install()
        app.getSharedPreferences("fmd_lightning", 0).edit().putString("edition", "advanced").putString("provider", "openai")
            .putString("base_openai", si.base).putString("voice_engine", "espeak").commit()
        LightningSettings(app).setShared(KeyShare.P.OPENAI, "sk-test-0123456789")
        val ctl = LightningController(app, CoroutineScope(Handler(Looper.getMainLooper()).asCoroutineDispatcher()))
        // Refused until the user asks for a timer.
        ctl.send("Set start timer")
        waitFor("the refusal") { ctl.lines.size == 2 && !ctl.busy() }
        assertTrue(ctl.lines[1].text, ctl.lines[1].text.contains("REFUSED"))
        ctl.send("Set start timer for ten seconds")
        waitFor("the timer") { ctl.lines.size == 4 && !ctl.busy() }
        assertTrue(ctl.lines[3].text, ctl.lines[3].text.contains("Timer of EXACTLY 12 seconds"))
        assertTrue(LtGames.running)
        // The clock ran out: the model is told, and only its answer is shown.
        waitFor("the time-up answer") { ctl.lines.size == 5 && !ctl.busy() }
        assertTrue(ctl.lines[4].text, ctl.lines[4].text.startsWith("You said ${LtGames.TIMEOUT_EVENT.take(20)}"))
        assertEquals(listOf(true, false, true, false, false), ctl.lines.map { it.you })
    }

    @Test
    fun aTimedAnswerIsFoundAmongTheWordsTheUserSays() {
        assertTrue(LtTimerAnswer.matches("I think it's Paris!", "Paris"))
        assertFalse(LtTimerAnswer.matches("I think it's London", "Paris"))
    }
}

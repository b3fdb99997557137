package com.privarix.app.lightning

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules a typed or spoken turn rests on: routing by edition, the local parse, yes/no, sentences. */
class LightningRulesTest {

    private fun cmd(conf: Int) = LtParse('C', conf, listOf(LtIntent("set_wifi", "on", -1, 0, "", "", "", conf)))
    private val question = LtParse('Q', 50, emptyList())

    @Test fun routeFollowsTheEdition() {
        // LOCAL never asks the cloud.
        assertEquals(LtRoute.Local(cmd(60)), LtRouter.route(LtEdition.LOCAL, cmd(60), true, true))
        assertEquals(LtRoute.NoCloud(LtRoute.Why.LOCAL_EDITION, true), LtRouter.route(LtEdition.LOCAL, question, true, true))
        // HYBRID: a confident command stays on the phone; a weaker one goes to the cloud, or stays
        // local without a key.
        assertEquals(LtRoute.Local(cmd(90)), LtRouter.route(LtEdition.HYBRID, cmd(90), true, true))
        assertEquals(LtRoute.Cloud(false), LtRouter.route(LtEdition.HYBRID, cmd(60), true, true))
        assertEquals(LtRoute.Local(cmd(60)), LtRouter.route(LtEdition.HYBRID, cmd(60), false, true))
        assertEquals(LtRoute.NoCloud(LtRoute.Why.OFFLINE, true), LtRouter.route(LtEdition.HYBRID, question, true, false))
        // ADVANCED: the cloud whenever it can, searching for questions.
        assertEquals(LtRoute.Cloud(false), LtRouter.route(LtEdition.ADVANCED, cmd(90), true, true))
        assertEquals(LtRoute.Cloud(true), LtRouter.route(LtEdition.ADVANCED, question, true, true))
        assertEquals(LtRoute.NoCloud(LtRoute.Why.NO_KEY, true), LtRouter.route(LtEdition.ADVANCED, null, false, true))
    }

    @Test fun localParseNamesTheTool() {
        fun call(t: String) = LtLocal.call(LtLocal.parse(t).intents.single())
        call("Turn on Wi-Fi").let { assertEquals("set_wifi", it.name); assertEquals("on", it.str("state")) }
        call("طفي البلوتوث").let { assertEquals("set_bluetooth", it.name); assertEquals("off", it.str("state")) }
        call("volume down").let { assertEquals("set_volume", it.name); assertEquals("down", it.str("change")) }
        call("set the brightness to 30").let { assertEquals("set_brightness", it.name); assertEquals(30, it.int("level")) }
        call("open WhatsApp").let { assertEquals("open_app", it.name); assertEquals("whatsapp", it.str("app_name")) }
        call("اتصل على احمد").let { assertEquals("call_contact", it.name); assertEquals("احمد", it.str("contact")) }
        assertEquals('Q', LtLocal.parse("Who wrote Hamlet?").kind)
        assertEquals(LtParse.NONE, LtLocal.parse("banana"))
        // A switch named without a verb only toggles, with less confidence.
        LtLocal.parse("flashlight").let { assertEquals("toggle", it.intents.single().state); assertEquals(60, it.conf) }
    }

    @Test fun yesNoLetsNoWin() {
        val yes = listOf("yes", "send", "نعم"); val no = listOf("no", "لا")
        assertEquals(false, LtNorm.yesNo("no, send it", yes, no))
        assertEquals(true, LtNorm.yesNo("نَعَم", yes, no))
        assertEquals(true, LtNorm.yesNo("Yes!", yes, no))
        assertNull(LtNorm.yesNo("maybe later", yes, no))
    }

    @Test fun sentencesCutAtTheirEnds() {
        val out = ArrayList<String>()
        val s = LtStream.Sentences(out = { out += it })
        s.feed("Hi. This is the first long one! [sfx:tick. 3] then a")
        s.feed(" tail")
        assertEquals(listOf("Hi.", "This is the first long one!"), out)
        assertEquals("[sfx:tick. 3] then a tail", s.flush())
        val capped = ArrayList<String>()
        LtStream.Sentences(maxSents = 1) { capped += it }.apply { feed("One sentence here. Two sentences here. ") }
        assertEquals(listOf("One sentence here."), capped)
    }
}

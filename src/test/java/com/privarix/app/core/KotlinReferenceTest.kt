package com.privarix.app.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** Conditions, getevent lines and instant triggers of the Kotlin reference. */
class KotlinReferenceTest {

    @Test fun conditionsAreThreeValuedAndNotRequiredInverts() {
        // locked, secure unknown, device unlocked, screen on, fold closed, face down
        val snap = intArrayOf(1, -1, 0, 1, 2, 1)
        val types = intArrayOf(0, 2, 4, 6, 8, 9, 18, 16, 19, 20)
        val req = BooleanArray(types.size) { it != 3 }
        val fg = IntArray(types.size) { if (it == 8) 0 else -1 }
        assertArrayEquals(intArrayOf(1, 2, 0, 1, 1, 0, 1, 0, 0, 2), KotlinConditions.evalAll(types, req, fg, snap))

        val r = intArrayOf(1, 2, 0, 2)
        val g = intArrayOf(0, 0, 1, 5)        // group 2 is empty, group 5 does not exist
        // group 0 AND(1, 2) = 2, group 1 OR(0) = 0, empty group met and left out of the top
        assertArrayEquals(intArrayOf(0, 2, 0, 1), KotlinConditions.evalLogic(r, g, intArrayOf(0, 1, 1), 0))
        assertArrayEquals(intArrayOf(2, 2, 0, 1), KotlinConditions.evalLogic(r, g, intArrayOf(0, 1, 1), 1))
        assertArrayEquals(intArrayOf(1, 1), KotlinConditions.evalLogic(intArrayOf(), intArrayOf(), intArrayOf(1), 1))
    }

    @Test fun postureAndFold() {
        val p = { x: Float, y: Float, z: Float -> KotlinConditions.posture(x, y, z, true, 0, 1000) }
        assertEquals(listOf(0, 1, 2, 3, 4, 5, 6), listOf(p(0.5f, 1f, 9.6f), p(0f, 0f, -9.8f), p(0f, 9.8f, 0f),
            p(0f, -9.8f, 1f), p(9.7f, 0f, 0f), p(-9.7f, 0f, 0f), p(3f, 3f, 3f)))
        assertEquals(7, KotlinConditions.posture(0f, 9.8f, 0f, true, 1001, 1000))
        assertEquals(listOf(0, 1, 2), listOf(170f, 90f, 10f).map { KotlinConditions.foldFromHinge(it, 150f, 30f) })
    }

    @Test fun geteventLines() {
        val k = KotlinGetevent()
        val l = "[   12345.678901] /dev/input/event2: EV_KEY       KEY_VOLUMEDOWN       DOWN"
        val e = k.parse(l)
        assertEquals(listOf(25, 12345L, 678901L, "/dev/input/event2"), listOf(KotlinGetevent.keyCode(e), k.sec, k.usec,
            l.substring(KotlinGetevent.devStart(e), KotlinGetevent.devStart(e) + KotlinGetevent.devLen(e))))
        assertEquals(true, KotlinGetevent.down(e))
        val up = k.parse("EV_KEY KEY_POWER 00000000")
        assertEquals(listOf(26, false, -1L), listOf(KotlinGetevent.keyCode(up), KotlinGetevent.down(up), k.sec))
        assertEquals(listOf(-1L, -1L, -1L, -2L), listOf("[ 1.2] /dev/input/event0: EV_KEY KEY_POWER REPEAT",
            "XEV_KEY KEY_VOLUMEUP DOWN", "[ 1.0] /dev/input/event1: EV_SYN SYN_REPORT 00000000",
            "[ 1.x] /dev/input/event0: EV_KEY KEY_POWER DOWN").map { k.parse(it) })
    }

    @Test fun instantTriggerFiresOnChangeAfterDwellOutsideCooldown() {
        val t = KotlinInstantTrigger()
        val o = LongArray(3)
        val fired = mutableListOf<Long>()
        fun obs(s: Int, at: Long) { t.observe(s, at, 400, 1500, 63, o); if (o[2] == 2L) fired += o[0] }
        fun tick(at: Long) { t.tick(at, 400, 1500, 63, o); if (o[2] == 2L) fired += o[0] }
        obs(0, 0); tick(500)                  // the starting posture does not fire
        obs(1, 1000); assertEquals(1400L, o[1]); tick(1399); tick(1400)
        obs(0, 2000); tick(2400)              // within the cooldown: dropped
        assertEquals(3L, o[2])
        obs(1, 5000); obs(-1, 5100); tick(5400)  // unknown drops the pending state
        obs(6, 6000); obs(0, 6100); obs(0, 6300); tick(6500)
        assertEquals(listOf(1L, 0L), fired)
    }
}

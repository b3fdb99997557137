package com.privarix.app.core

import org.junit.Assert.assertEquals
import org.junit.Test

/** Gesture rules of the Kotlin reference detector, driven through KotlinKeyDetector.Core. */
class KotlinDetectorTest {
    private val core = KotlinKeyDetector.Core()
    /** Fired gesture codes with the time they fired; sequences add their key code. */
    private val fired = mutableListOf<String>()
    private var now = 0L
    private val sink = KeySink { r ->
        val g = if (r[0] == 0L) r[6] else r[5]
        if (g >= 0) fired += if (g == 21L) "21:${r[11]}@${r[4]}" else "$g@${r[4]}"
    }

    private fun run(vararg ev: Pair<Int, Long>) {
        for ((k, t) in ev) {
            advance(t)
            core.event(0, if (k < 0) -k else k, k > 0, 0, t, t, sink)
        }
    }

    /** Runs every deadline up to [t]. */
    private fun advance(t: Long) {
        while (true) {
            val d = core.deadline()
            if (d < 0 || d > t) break
            core.tick(d, sink)
        }
        now = t
    }

    private fun press(key: Int, at: Long, len: Long = 60) = arrayOf(key to at, -key to at + len)

    @Test fun volumeDoubleFiresAfterQuietAndLongPressIsNoDouble() {
        run(*press(24, 0), *press(24, 200))
        assertEquals(emptyList<String>(), fired)
        advance(5_000)
        assertEquals(listOf("4@960"), fired)   // release 260 + quiet 700
        fired.clear()
        run(25 to 10_000); advance(10_700); run(-25 to 10_800); advance(20_000)
        assertEquals(listOf("3@10600"), fired)  // long press after 600 ms, nothing on release
        fired.clear()
        run(*press(24, 30_000), 24 to 30_200); advance(40_000)
        assertEquals(listOf("14@30800"), fired) // double then hold
    }

    @Test fun pairsAndSequencesNeedGapsInRange() {
        run(*press(24, 0), *press(25, 600)); advance(5_000)
        assertEquals(listOf("12@1360"), fired)  // up then down
        fired.clear()
        run(*press(24, 10_000), *press(25, 10_600), *press(25, 10_800), *press(24, 11_400)); advance(20_000)
        assertEquals(listOf("21:${KeyCodes.seqCode(listOf(0, 1, 1, 0))}@12160"), fired)
        fired.clear()
        run(*press(24, 30_000), *press(25, 30_100)); advance(40_000)   // switch sooner than 500 ms
        assertEquals(emptyList<String>(), fired)
    }

    @Test fun earlyFiresOnReleaseOnlyWhenNoLongerGestureIsArmed() {
        core.setArmed(KotlinArmed(1L shl 4, 0, 0), true)
        run(*press(24, 0), *press(24, 200))
        assertEquals(listOf("4@260"), fired)
        advance(5_000); fired.clear()
        core.setArmed(KotlinArmed((1L shl 4) or (1L shl 5), 0, 0), true)
        run(*press(24, 10_000), *press(24, 10_200))
        assertEquals(emptyList<String>(), fired)
        advance(20_000)
        assertEquals(listOf("4@10960"), fired)
    }

    @Test fun powerPressesHoldsAndEarlyRelease() {
        run(*press(26, 0), *press(26, 200)); advance(5_000)
        assertEquals(listOf("22@720"), fired)   // release 260 + quiet 460
        fired.clear()
        run(*press(26, 10_000), 26 to 10_200); advance(11_000); run(-26 to 11_500); advance(20_000)
        assertEquals(listOf("18@10700"), fired) // two presses, the second held
        fired.clear()
        core.setArmed(KotlinArmed(1L shl 22, 0, 0), true)
        run(*press(26, 30_000), *press(26, 30_200))
        assertEquals(listOf("22@30260"), fired)
    }
}

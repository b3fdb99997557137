/*
 * Fills a bit table once from the armed set, and mustWait then answers by lookup. Codes store keys
 * below a sentinel bit, so lengths 1-6 fit under 128. Each such code is marked if any extension up
 * to 7 keys is an armed release or has an armed hold outcome.
 */
package com.privarix.app.core

/**
  Precomputes which partial key codes must wait, because a longer code
  starting with them could still release or hold into an armed outcome.
*/
class KotlinVolEarly(val armed: KotlinArmed) {
    /**
     * Bits cover codes 0..255; only 2..127 can be set.
     */
    private val wait = LongArray(4)

    companion object {
        // Number of keys in a code; the highest set bit is a sentinel.
        fun codeLen(c: Long): Int =
            if (c < 1L) 0 else 63 - java.lang.Long.numberOfLeadingZeros(c)

        // Key i of the code, counted from the first key.
        fun codeKey(c: Long, i: Int): Int =
            ((c shr (codeLen(c) - 1 - i)) and 1L).toInt()
    }

    init {
        var c = 2L
        while (c < 128L) {
            val n = codeLen(c)
            if (n <= 6) {
                var w = false
                run breakA@{
                    // Appends e more keys in all 2^e patterns p.
                    for (e in 1..(7 - n)) {
                        val lim = 1L shl e
                        var p = 0L
                        while (p < lim) {
                            val x = (c shl e) or p
                            val h = holdOutcome(x)
                            if (armedRelease(x) || (h >= 0L && armed.has(h))) {
                                w = true
                                return@breakA
                            }
                            p++
                        }
                    }
                }
                if (w) {
                    wait[(c ushr 6).toInt()] =
                        wait[(c ushr 6).toInt()] or (1L shl (c and 63L).toInt())
                }
            }
            c++
        }
    }

    /**
     * Codes 0, 1 and 128..255 are never marked, so they return false; codes outside 0..255 return
     * true.
     */
    fun mustWait(c: Long): Boolean =
        if (c in 0L..255L)
            ((wait[(c ushr 6).toInt()] ushr (c and 63L).toInt()) and 1L) == 1L
        else true

    private fun armedRelease(c: Long): Boolean {
        val n = codeLen(c)
        if (n == 0) return false
        val k0 = codeKey(c, 0)
        var same = true
        for (i in 0 until n) if (codeKey(c, i) != k0) same = false
        val up = k0 == 0
        // Uniform codes of length 2..5 map to ids 4..7 when key 0 is 0, else 8..11.
        if (same) return n in 2..5 && armed.has((if (up) 4L else 8L) + (n - 2))
        if (n == 2) return armed.has(if (up) 12L else 13L)
        if (n in 3..6) return armed.hasSeq(c)
        return false
    }

    private fun holdOutcome(c: Long): Long {
        val n = codeLen(c)
        if (n == 0) return -1L
        val last = codeKey(c, n - 1)
        var same = true
        for (i in 0 until n) if (codeKey(c, i) != last) same = false
        val up = last == 0
        // The last key picks the side. Uniform length 2 or 3 gives 14/15 or 16/17, uniform length
        // 4 or more gives -1, and any other code gives 2 or 3.
        if (same && n >= 2) return when (n) {
            2 -> if (up) 14L else 16L
            3 -> if (up) 15L else 17L
            else -> -1L
        }
        return if (up) 2L else 3L
    }
}

package com.privarix.app.core

/** Armed gesture mask plus sequence-code bitsets (codes 0..63 in seqLo, 64..127 in seqHi). */
class KotlinArmed(val gestures: Long, val seqLo: Long, val seqHi: Long) {
    /**
     * The range check is needed because Kotlin shifts use only the low 6 bits, so code 64 would
     * read bit 0.
     */
    fun has(g: Long): Boolean = g in 0..63 && ((gestures ushr g.toInt()) and 1L) == 1L
    fun hasSeq(c: Long): Boolean = when {
        c in 0..63 -> ((seqLo ushr c.toInt()) and 1L) == 1L
        c in 64..127 -> ((seqHi ushr (c - 64).toInt()) and 1L) == 1L
        else -> false
    }
}

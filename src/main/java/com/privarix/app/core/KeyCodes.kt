package com.privarix.app.core

/**
 * Numeric contract shared with the native gesture core: event kinds, results, gesture
 * codes and output record layouts. A key sequence is encoded one bit per key behind a
 * leading 1 bit (see [seqCode]).
 */
object KeyCodes {
    const val EV_NONE = 0L
    const val EV_DOWN = 1L
    const val EV_UP = 2L
    const val EV_DOWN_CHORD = 3L
    const val EV_UP_AFTER_CHORD = 4L

    const val RES_NONE = 0L
    const val RES_IGNORED_CHORD = 1L
    const val RES_TOO_FAST = 2L
    const val RES_FIRED = 3L
    const val RES_INVALID_SEQ = 4L
    const val RES_SINGLE = 5L
    const val RES_TOO_MANY = 6L
    const val RES_GAP_OUT_OF_RANGE = 7L
    const val RES_MIXED = 8L
    const val RES_HOLD_TOO_MANY = 9L

    const val PR_NONE = 0L
    const val PR_BURST = 1L
    const val PR_HOLD_FIRED = 2L
    const val PR_HOLD_TOO_MANY = 3L
    const val PR_HOLD_SINGLE = 4L

    /**
     * Each G_* value is the index of its GestureType in CoreCodes.GESTURES.
     */
    const val G_POWER_3 = 0L
    const val G_POWER_4 = 1L
    const val G_VOL_UP_LONG = 2L
    const val G_VOL_DOWN_LONG = 3L
    const val G_VOL_UP_2 = 4L
    const val G_VOL_DOWN_2 = 8L
    const val G_UP_THEN_DOWN = 12L
    const val G_DOWN_THEN_UP = 13L
    const val G_VOL_UP_2_HOLD = 14L
    const val G_VOL_UP_3_HOLD = 15L
    const val G_VOL_DOWN_2_HOLD = 16L
    const val G_VOL_DOWN_3_HOLD = 17L
    const val G_POWER_2_HOLD = 18L
    const val G_POWER_3_HOLD = 19L
    const val G_POWER_4_HOLD = 20L
    const val G_VOL_SEQUENCE = 21L
    const val G_POWER_2 = 22L

    const val KEY_UP = 0
    const val KEY_DOWN = 1

    /**
     * Six keys plus the leading bit fit in 7 bits, so sequence codes stay at most 127, the range
     * KotlinArmed's two bitsets cover.
     */
    const val MAX_SEQ = 6

    /** Key sequence → code: a leading 1 bit followed by the low bit of each key, in order. */
    fun seqCode(keys: List<Int>): Long = keys.fold(1L) { acc, k -> (k.toLong() and 1L) or (acc shl 1) }

    /**
     * Inverse of seqCode: [1,0,1] encodes to 0b1101 = 13, and 13 decodes back to [1,0,1]. Codes
     * below 2 (zero, negatives, or 1 for the empty sequence) and sequences longer than MAX_SEQ
     * give null.
     */
    fun seqKeys(code: Long): List<Int>? {
        if (code < 2) return null
        val len = 63 - java.lang.Long.numberOfLeadingZeros(code)
        if (len !in 1..MAX_SEQ) return null
        return (len - 1 downTo 0).map { ((code shr it) and 1L).toInt() }
    }

    /** Output record of the volume engine / detector callback. */
    const val OUT_LEN = 8
    const val O_SWALLOW = 0
    const val O_FIRED = 1
    const val O_EV_KIND = 2
    const val O_EV_KEY = 3
    const val O_RES_KIND = 4
    const val O_A = 5
    const val O_B = 6
    const val O_DEADLINE = 7

    /** Output record of the power engine (powerKey / powerTick). */
    const val P_OUT_LEN = 8
    /**
     * Slots are not in declaration order; each index must stay unique and below P_OUT_LEN.
     */
    const val P_FIRED = 0
    const val P_RESULT = 2
    const val P_A = 3
    const val P_DEADLINE = 4
    const val P_BURST = 1
    const val P_B = 6
    const val P_COUNT = 5
    const val P_LOST = 7

    const val P_HOLD_CONFIRM_MS = 100L
    const val P_HOLD_LAG_CAP_MS = 600L
    const val P_LATE_HOLD_GRACE_MS = 50L
    const val P_NOUP_EXTRA_MS = 300L
    const val P_MIN_SLACK_MS = 60L
}

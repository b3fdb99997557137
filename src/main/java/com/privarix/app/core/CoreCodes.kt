/*
 * Turns the native engine's numeric gesture codes into GestureType values and holds the other
 * integer constants the engine uses. GESTURES is aligned by index, so the list position is the
 * engine code, and [gesture] looks a code up by that position. The result, event, key-state and
 * output-slot constants repeat the values in KeyCodes, so the two sets must be changed together.
 */
package com.privarix.app.core

import com.privarix.app.data.model.GestureType

/**
 * Numeric codes shared with the native gesture core. The engines report gestures as G_* codes,
 * which [gesture] maps to a [GestureType].
 */
object CoreCodes {
    /**
     * Must equal the index of VOLUME_SEQUENCE in GESTURES. Reordering or inserting list entries
     * without updating this value breaks the mapping.
     */
    const val G_VOL_SEQUENCE = 21L

    /** G_* → GestureType. The list index is the engine's gesture code, so `GESTURES[gCode]`
     *  translates the engine code into a gestureType
     *  (notably G_VOL_SEQUENCE=21 → VOLUME_SEQUENCE). */
    val GESTURES: List<GestureType> = listOf(
        GestureType.POWER_TRIPLE_PRESS,       // 0
        GestureType.POWER_QUADRUPLE_PRESS,    // 1
        GestureType.VOLUME_UP_LONG_PRESS,     // 2
        GestureType.VOLUME_DOWN_LONG_PRESS,   // 3
        GestureType.VOLUME_UP_DOUBLE_PRESS,   // 4
        GestureType.VOLUME_UP_TRIPLE_PRESS,   // 5
        GestureType.VOLUME_UP_QUADRUPLE_PRESS,// 6
        GestureType.VOLUME_UP_QUINTUPLE_PRESS,// 7
        GestureType.VOLUME_DOWN_DOUBLE_PRESS, // 8
        GestureType.VOLUME_DOWN_TRIPLE_PRESS, // 9
        GestureType.VOLUME_DOWN_QUADRUPLE_PRESS, // 10
        GestureType.VOLUME_DOWN_QUINTUPLE_PRESS, // 11
        GestureType.VOLUME_UP_THEN_DOWN,      // 12
        GestureType.VOLUME_DOWN_THEN_UP,      // 13
        GestureType.VOLUME_UP_DOUBLE_HOLD,    // 14
        GestureType.VOLUME_UP_TRIPLE_HOLD,    // 15
        GestureType.VOLUME_DOWN_DOUBLE_HOLD,  // 16
        GestureType.VOLUME_DOWN_TRIPLE_HOLD,  // 17
        GestureType.POWER_DOUBLE_HOLD,        // 18
        GestureType.POWER_TRIPLE_HOLD,        // 19
        GestureType.POWER_QUADRUPLE_HOLD,     // 20
        GestureType.VOLUME_SEQUENCE,          // 21
        GestureType.POWER_DOUBLE_PRESS,       // 22
    )

    /**
     * getOrNull gives null for any code outside 0..22. For example, 22 gives POWER_DOUBLE_PRESS,
     * while 23 or -1 gives null, so callers have to handle an unmapped code.
     */
    fun gesture(code: Long): GestureType? = GESTURES.getOrNull(code.toInt())

    /**
     * Same values as KeyCodes.RES_*. Each kind has its own number from 0 to 9.
     */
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

    /**
     * Same values as KeyCodes.EV_*.
     */
    const val EV_NONE = 0L
    const val EV_DOWN = 1L
    const val EV_UP = 2L
    const val EV_DOWN_CHORD = 3L
    const val EV_UP_AFTER_CHORD = 4L

    const val KEY_UP = 0
    const val KEY_DOWN = 1

    const val NOT_MET = 0
    const val MET = 1

    const val LOGIC_AND = 0
    const val LOGIC_OR = 1

    /**
     * An output record is a LongArray of OUT_LEN slots. The eight O_* indices 0..7 are distinct
     * and together fill the whole array, with the same layout as KeyCodes.O_*.
     */
    const val OUT_LEN = 8
    const val O_SWALLOW = 0
    const val O_FIRED = 1
    const val O_EV_KIND = 2
    const val O_EV_KEY = 3
    const val O_RES_KIND = 4
    const val O_A = 5
    const val O_B = 6
    const val O_DEADLINE = 7

    const val UNKNOWN = 2
    const val SNAP_LEN = 6
    /**
     * FOLD_UNKNOWN and P_UNKNOWN take the highest value in their own ranges.
     */
    const val FOLD_OPEN = 0
    const val FOLD_HALF_OPEN = 1
    const val FOLD_CLOSED = 2
    const val FOLD_UNKNOWN = 3
    const val P_FACE_UP = 0
    const val P_FACE_DOWN = 1
    const val P_PORTRAIT = 2
    const val P_UPSIDE_DOWN = 3
    const val P_LANDSCAPE_LEFT = 4
    const val P_LANDSCAPE_RIGHT = 5
    const val P_TILTED = 6
    const val P_UNKNOWN = 7
}

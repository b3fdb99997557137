package com.privarix.app.util

import androidx.annotation.StringRes
import com.privarix.app.R

/**
 * The device's resting posture. [code] is the numeric value stored and compared for a
 * posture; [labelRes] is its display name.
 */
enum class Posture(val code: Int, @StringRes val labelRes: Int) {
    /**
     * Codes, not declaration order, are what is stored and compared. Entries may be reordered
     * freely, but changing a code changes what stored values mean.
     */
    FACE_UP(0, R.string.p_face_up),
    FACE_DOWN(1, R.string.p_face_down),
    PORTRAIT(2, R.string.p_portrait),
    UPSIDE_DOWN(3, R.string.p_upside_down),
    LANDSCAPE_LEFT(4, R.string.p_land_left),
    LANDSCAPE_RIGHT(5, R.string.p_land_right),
    TILTED(6, R.string.p_tilted),
    UNKNOWN(7, R.string.word_unknown);

    companion object {
        /** An unrecognised code maps to [UNKNOWN]. */
        fun of(code: Int): Posture = values().firstOrNull { it.code == code } ?: UNKNOWN
    }
}

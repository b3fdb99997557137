package com.privarix.app.data.model

import android.content.Context
import com.privarix.app.R
import com.privarix.app.core.KeyCodes
import com.privarix.app.util.L10n

/** Defines custom up/down volume-key trigger sequences (e.g. up-down-up). */
object VolumeSequence {

    const val PREFIX = "VOLUME_SEQUENCE:"
    const val UP = 0
    const val DOWN = 1
    const val MIN_LEN = 2
    val MAX_LEN: Int = 6

    sealed class Resolved {
        /** Matches an existing binding (one-up/down pair or multi-press). */
        data class Existing(val type: GestureType) : Resolved()
        data class Sequence(val keys: List<Int>) : Resolved()
        data class Invalid(val reasonRes: Int) : Resolved()
    }

    /**
     * Every preset is mixed and three or four keys long, so resolve returns Sequence for each.
     */
    val PRESETS: List<List<Int>> = listOf(
        listOf(0, 1, 0), listOf(1, 0, 1),
        listOf(0, 1, 0, 1), listOf(1, 0, 1, 0),
        listOf(0, 1, 1, 0), listOf(1, 0, 0, 1),
    )

    /**
     * Any value other than UP encodes as 'D'; for example, [0, 1, 0] becomes
     * "VOLUME_SEQUENCE:UDU".
     */
    fun key(keys: List<Int>): String =
        PREFIX + keys.joinToString("") { if (it == UP) "U" else "D" }

    /** Parses a "VOLUME_SEQUENCE:xxxx" storage key back into keys; null if malformed. */
    fun parse(stored: String?): List<Int>? {
        if (stored == null || !stored.startsWith(PREFIX)) return null
        val body = stored.removePrefix(PREFIX)
        // Only the upper bound is checked here, so a one-letter body still parses.
        if (body.isEmpty() || body.length > MAX_LEN) return null
        if (body.any { it != 'U' && it != 'D' }) return null
        return body.map { if (it == 'U') UP else DOWN }
    }

    /** Decodes a packed code into keys. */
    fun fromCode(code: Long): List<Int>? = KeyCodes.seqKeys(code)

    fun resolve(keys: List<Int>): Resolved {
        if (keys.size < MIN_LEN) return Resolved.Invalid(R.string.seq_err_short)
        if (keys.size > MAX_LEN) return Resolved.Invalid(R.string.seq_err_long)
        // The size checks above guarantee keys[0] exists.
        val allSame = keys.all { it == keys[0] }
        if (allSame) {
            val up = keys[0] == UP
            // A run of six identical presses has no matching type, so it falls through to Invalid.
            return when (keys.size) {
                2 -> Resolved.Existing(if (up) GestureType.VOLUME_UP_DOUBLE_PRESS else GestureType.VOLUME_DOWN_DOUBLE_PRESS)
                3 -> Resolved.Existing(if (up) GestureType.VOLUME_UP_TRIPLE_PRESS else GestureType.VOLUME_DOWN_TRIPLE_PRESS)
                4 -> Resolved.Existing(if (up) GestureType.VOLUME_UP_QUADRUPLE_PRESS else GestureType.VOLUME_DOWN_QUADRUPLE_PRESS)
                5 -> Resolved.Existing(if (up) GestureType.VOLUME_UP_QUINTUPLE_PRESS else GestureType.VOLUME_DOWN_QUINTUPLE_PRESS)
                else -> Resolved.Invalid(R.string.seq_err_six_same)
            }
        }
        // Any two-key sequence that reaches this point is mixed, and the mixed pairs map to the
        // up-then-down and down-then-up types.
        if (keys.size == 2) {
            // The one existing mixed pair — reuse its enum.
            return Resolved.Existing(
                if (keys[0] == UP) GestureType.VOLUME_UP_THEN_DOWN else GestureType.VOLUME_DOWN_THEN_UP
            )
        }
        // Only mixed sequences of three to MAX_LEN keys get here.
        return Resolved.Sequence(keys)
    }

    /** Compact arrow display, e.g. "↑ ↓ ↑". */
    fun arrows(keys: List<Int>): String =
        keys.joinToString(" ") { if (it == UP) "↑" else "↓" }

    /** Spoken display built from the localized up/down words and separator. */
    fun spoken(c: Context, keys: List<Int>): String {
        val lc = L10n.ctx(c)
        val up = lc.getString(R.string.seq_word_up); val dn = lc.getString(R.string.seq_word_down)
        return keys.joinToString(lc.getString(R.string.seq_word_sep)) { if (it == UP) up else dn }
    }

    /**
     * Human label for any trigger key: the "VOLUME_SEQUENCE:" storage key (including
     * the built-in presets) or a [GestureType] name; falls back to the key itself.
     */
    fun triggerLabel(c: Context, stored: String): String {
        // Storage keys are tried before GestureType names.
        parse(stored)?.let { return L10n.str(c, R.string.g_vol_seq_named, spoken(c, it)) }

        return GestureType.fromName(stored)?.let { L10n.str(c, it.labelRes) } ?: stored
    }
}

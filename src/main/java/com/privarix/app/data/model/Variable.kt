package com.privarix.app.data.model

import com.privarix.app.core.KotlinProgram
import kotlin.math.abs
import kotlin.math.floor

/**
 * A named, typed value.
 *
 * `name` is an identifier-safe token; `value` is the engine-ready string (see VarType).
 */
data class Variable(
    val name: String = "",
    val type: VarType = VarType.TEXT,
    val value: String = ""
) {
    companion object {
        /**
         * One leading letter or underscore plus up to 39 more, so names are 1 to 40 chars; any
         * script's letters are allowed.
         */
        private val NAME = Regex("^[\\p{L}_][\\p{L}\\p{N}_]{0,39}$")

        fun validName(n: String): Boolean = NAME.matches(n)

        /** Lenient raw->engine-string normalization; null = the text is not a valid value for
         *  the type. */
        fun coerce(type: VarType, raw: String): String? = when (type) {
            VarType.TEXT -> raw
            VarType.NUMBER -> KotlinProgram.parseNumber(raw)?.let(::formatNumber)
            // Blank text counts as false; unlisted words give null.
            VarType.BOOLEAN -> when (raw.trim().lowercase()) {
                "true", "1", "yes", "on", "نعم", "صح" -> "true"
                "false", "0", "no", "off", "لا", "خطأ", "" -> "false"
                else -> null
            }
        }

        /** Integral values are written without a trailing ".0". */
        fun formatNumber(d: Double): String = if (d == floor(d) && !d.isInfinite() && abs(d) < 1e15)
            /**
             * For example, 3.0 becomes "3". The 1e15 bound keeps toLong exact, and NaN fails d ==
             * floor(d).
             */
            d.toLong().toString()
        else d.toString()
    }
}

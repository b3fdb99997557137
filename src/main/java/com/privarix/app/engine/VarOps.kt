package com.privarix.app.engine

import com.privarix.app.core.KotlinProgram
import com.privarix.app.data.model.VarType
import com.privarix.app.data.model.Variable

/**
 * Pure, context-free variable arithmetic.  Every operation validates its input
 * (type checking, well-formed numbers, name rules) and reports failure through a
 * result object instead of throwing.  All numeric coercion goes through
 * [KotlinProgram.parseNumber].
 */
object VarOps {

    /** Why an operation failed. */
    enum class Err { BAD_NAME, NOT_A_NUMBER, BAD_VALUE, MISSING }

    /** Result of an operation; [value] is the resulting string representation. */
    data class Res(val ok: Boolean, val value: String = "", val err: Err? = null)

    /** set: coerce [value] to the variable's existing type, or [type] for a new
     *  variable.  A new name with [local] is scoped to [scope] instead of the
     *  global store. */
    fun set(
        scope: VarScope,
        name: String,
        value: String,
        type: VarType,
        local: Boolean,
    ): Res {
        /**
         * An invalid name is refused before the scope is touched, so nothing is stored.
         */
        if (!Variable.validName(name)) return Res(false, err = Err.BAD_NAME)
        /**
         * False here means the value could not be coerced to the target type or the global store
         * is full; both are reported as BAD_VALUE.
         */
        return if (scope.set(name, value, type, local))
            /**
             * Returns the stored, coerced value rather than the raw input when the variable can be
             * read back.
             */
            Res(true, scope.get(name)?.value ?: value) else Res(false, err = Err.BAD_VALUE)
    }

    /** add/dec: numeric [amountText] (blank → 1) applied with sign +1 (add) / -1 (dec).
     *  The target must be a NUMBER; unset or blank variables start from 0. */
    fun add(scope: VarScope, name: String, amountText: String, sign: Int): Res {
        if (!Variable.validName(name)) return Res(false, err = Err.BAD_NAME)
        // A blank amount counts as 1. For example, dec with "" on 5 gives 4.
        val amount = KotlinProgram.parseNumber(amountText.ifBlank { "1" })
            ?: return Res(false, err = Err.NOT_A_NUMBER)
        val cur = scope.get(name)
        // An unset or blank variable starts from 0. A stored value that is not numeric fails the
        // whole operation.
        val base = if (cur == null || cur.value.isBlank()) 0.0
            else KotlinProgram.parseNumber(cur.value) ?: return Res(false, err = Err.NOT_A_NUMBER)
        // For example, sign -1, amount 2.5 and base 10 give 7.5.
        val newVal = Variable.formatNumber(sign * amount + base)
        // Only NUMBER targets or unset names are accepted; TEXT and BOOLEAN are refused.
        if (cur != null && cur.type != VarType.NUMBER)
            return Res(false, err = Err.NOT_A_NUMBER)
        if (!scope.set(name, newVal, VarType.NUMBER)) return Res(false, err = Err.BAD_VALUE)
        return Res(true, newVal)
    }

    /** append: text concatenation onto a TEXT variable. */
    fun append(scope: VarScope, name: String, text: String): Res {
        if (!Variable.validName(name)) return Res(false, err = Err.BAD_NAME)
        val cur = scope.get(name)
        // Only TEXT or unset names are accepted. An unset name is created as TEXT starting from
        // empty.
        if (cur != null && cur.type != VarType.TEXT) return Res(false, err = Err.BAD_VALUE)
        val merged = (cur?.value ?: "") + text
        // The stored text is capped at 20000 characters.
        if (!scope.set(name, merged.take(20000), VarType.TEXT)) return Res(false, err = Err.BAD_VALUE)
        return Res(true, merged.take(20000))
    }

    /** clear: reset an existing variable to the type-appropriate empty value. */
    fun clear(scope: VarScope, name: String): Res {
        if (!Variable.validName(name)) return Res(false, err = Err.BAD_NAME)
        // Clearing never creates a variable; an unknown name reports MISSING.
        val cur = scope.get(name) ?: return Res(false, err = Err.MISSING)
        val empty = when (cur.type) {
            VarType.NUMBER -> "0"
            VarType.BOOLEAN -> "false"
            VarType.TEXT -> ""
        }
        // The TEXT argument only applies to new names, so this existing variable keeps its own
        // type.
        scope.set(name, empty, VarType.TEXT)
        return Res(true, empty)
    }
}

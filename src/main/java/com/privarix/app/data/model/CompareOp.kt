package com.privarix.app.data.model

import androidx.annotation.StringRes
import com.privarix.app.R

/**
 * Condition operators, identified by [code].
 */
enum class CompareOp(val code: Int, @StringRes val labelRes: Int, val needsValue: Boolean = true) {
    /**
     * Codes must stay unique; of() returns the first match, so a repeated code would hide the
     * later operator.
     */
    EQ(0, R.string.op_eq),
    NE(1, R.string.op_ne),
    LT(2, R.string.op_lt),
    GT(3, R.string.op_gt),
    LE(4, R.string.op_le),
    GE(5, R.string.op_ge),
    CONTAINS(6, R.string.op_contains),
    NOT_CONTAINS(7, R.string.op_not_contains),
    STARTS(8, R.string.op_starts),
    ENDS(9, R.string.op_ends),
    REGEX(10, R.string.op_regex),
    /**
     * The empty checks look only at the left side, so the editor asks for no value.
     */
    IS_EMPTY(11, R.string.op_empty, needsValue = false),
    NOT_EMPTY(12, R.string.op_not_empty, needsValue = false);

    companion object {
        /** The operator with the given code, or null for a null or unknown code. */
        fun of(code: Int?): CompareOp? = entries.firstOrNull { it.code == code }
    }
}

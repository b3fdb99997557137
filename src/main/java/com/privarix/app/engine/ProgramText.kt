/*
 * Turns a numeric block status code into the string resource id the editor shows for that problem.
 */
package com.privarix.app.engine

import com.privarix.app.R

/**
 * Localized editor copy for block status codes.
 */
object ProgramText {
    fun statusRes(status: Int): Int = when (status) {
        1 -> R.string.plan_err_end_if
        2 -> R.string.plan_err_end_repeat
        3 -> R.string.plan_err_else
        4 -> R.string.plan_err_else_after_else
        5 -> R.string.plan_err_break
        6 -> R.string.plan_err_unclosed_if
        7 -> R.string.plan_err_unclosed_repeat
        // Code 8 has no entry, so it falls through to the generic plan_err_bad text, as any other
        // unlisted code does.
        9 -> R.string.plan_err_too_deep
        10 -> R.string.plan_err_too_long
        else -> R.string.plan_err_bad
    }
}

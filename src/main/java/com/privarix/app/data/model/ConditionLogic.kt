package com.privarix.app.data.model

import androidx.annotation.StringRes
import com.privarix.app.R

/**
 * How a group's conditions combine — the "All"/"Any" toggle.
 */
enum class ConditionLogic(val code: Int, @StringRes val labelRes: Int, @StringRes val joinerRes: Int) {
    /**
     * AND is also the result when the name is null.
     */
    AND(0, R.string.logic_all, R.string.logic_joiner_and),
    OR(1, R.string.logic_any, R.string.logic_joiner_or);

    /**
     * An unknown name gives null, not AND, so callers must handle null themselves.
     */
    companion object {
        /** Null maps to AND; an unknown name maps to null. */
        fun parse(name: String?): ConditionLogic? =
            if (name == null) AND else entries.firstOrNull { it.name == name }
    }
}

package com.privarix.app.util

import com.privarix.app.R

/**
 * حالة الطي/الفتح مع رمز رقمي ثابت ونص العرض. رمز غير معروف يُقرأ UNKNOWN.
 */
enum class FoldState(val code: Int, val labelRes: Int) {
    OPEN(0, R.string.fold_open),
    HALF_OPEN(1, R.string.fold_half),
    CLOSED(2, R.string.fold_closed),
    UNKNOWN(3, R.string.word_unknown);

    companion object {
        /**
         * Any code other than 0–2 gives UNKNOWN instead of throwing.
         */
        fun of(code: Int): FoldState = entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}

package com.privarix.app.input

import androidx.annotation.StringRes
import com.privarix.app.R

/** Which access route delivered a key. */
enum class KeySource(@StringRes val labelRes: Int) {
    /**
     * Lane 0 maps to ACCESSIBILITY and any other lane to SHIZUKU.
     */
    ACCESSIBILITY(R.string.src_accessibility),
    SHIZUKU(R.string.src_shizuku),
}

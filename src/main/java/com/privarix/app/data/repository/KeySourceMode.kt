package com.privarix.app.data.repository

import androidx.annotation.StringRes
import com.privarix.app.R

/**
 * How virtual key events get produced.
 */
enum class KeySourceMode(@StringRes val labelRes: Int, @StringRes val hintRes: Int) {
    /**
     * Also the fallback when no mode is stored or the stored name matches no entry.
     */
    AUTO(R.string.ksm_auto, R.string.ksm_auto_hint),

    /** Always Accessibility. */
    ACCESSIBILITY_ONLY(R.string.ksm_a11y, R.string.ksm_a11y_hint),

    /** Always Shizuku. */
    SHIZUKU_ONLY(R.string.ksm_shizuku, R.string.ksm_shizuku_hint)
}

package com.privarix.app.edition

import androidx.compose.runtime.Composable
import com.privarix.app.ui.rule.SectionTitle

/**
 * Section header for the Max edition; renders the shared [SectionTitle].
 */
@Composable
internal fun SectionTitleMax(text: String) {
    // Adds nothing of its own, so Max headers look the same as the shared ones.
    SectionTitle(text)
}

/*
 * Immutable state of the rule editor, so each edit produces a new copy; triggerKey is derived from
 * gesture and sequence on every read instead of being stored.
 */
package com.privarix.app.ui.rule

import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.Rule
import com.privarix.app.data.model.RuleOptions
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.data.model.Variable
import com.privarix.app.data.model.VolumeSequence
import com.privarix.app.util.InstalledApp

/**
 * Состояние редактора правила.
 *
 * [triggerKey] выведен: для последовательности громкости с непустой [sequence] — ключ
 * последовательности, иначе имя жеста.
 */
data class EditRuleUiState(
    val id: Long = 0,
    val name: String = "",
    val gesture: GestureType = GestureType.POWER_TRIPLE_PRESS,
    val sequence: List<Int> = emptyList(),
    val actions: List<GestureAction> = emptyList(),
    val enabled: Boolean = true,
    val apps: List<InstalledApp> = emptyList(),
    val saved: Boolean = false,
    val autoSavedAt: Long = 0,
    val triggerConfig: TriggerConfig = TriggerConfig(),
    val localVars: List<Variable> = emptyList(),
    val options: RuleOptions = RuleOptions(),
    val rules: List<Rule> = emptyList(),
) {
    /**
     * Declared in the body rather than the constructor, so it is left out of equals, hashCode,
     * toString and copy, and it cannot drift out of sync with gesture or sequence.
     */
    val triggerKey: String
        get() = if (gesture == GestureType.VOLUME_SEQUENCE && sequence.isNotEmpty())
            /**
             * A VOLUME_SEQUENCE with an empty sequence falls back to the plain name
             * "VOLUME_SEQUENCE".
             */
            VolumeSequence.key(sequence) else gesture.name
}

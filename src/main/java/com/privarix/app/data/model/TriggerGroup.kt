package com.privarix.app.data.model

import androidx.annotation.StringRes
import com.privarix.app.R

/**
 * The UI categories of trigger (card sections), each with a title and an optional
 * hint (0 = no hint).
 */
enum class TriggerGroup(@param:StringRes val titleRes: Int, @param:StringRes val hintRes: Int) {
    POWER(R.string.trig_group_power, R.string.trig_group_power_hint),

    /**
     * No hint here; 0 marks its absence, so check for 0 before resolving hintRes.
     */
    BUTTONS(R.string.trig_group_buttons, 0),

    SEQUENCES(R.string.trig_group_sequences, R.string.trig_group_sequences_hint),

    INSTANT(R.string.trig_group_instant, R.string.trig_group_instant_hint),

    SYSTEM(R.string.trig_group_system, R.string.trig_group_system_hint),

    /**
     * Also hint-less; 0 is never a valid string resource.
     */
    CALLS(R.string.trig_group_calls, 0),

    TIME_PLACE(R.string.trig_group_time, R.string.trig_group_time_hint),

    MANUAL(R.string.trig_group_manual, R.string.trig_group_manual_hint)
}

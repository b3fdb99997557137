/*
 * Groups actions under shared headings, each with a string resource for its title; every
 * ActionType entry points to one of these, and APPS is the default.
 */
package com.privarix.app.data.model

import androidx.annotation.StringRes
import com.privarix.app.R

/** Category an action is grouped under. */
enum class ActionCategory(@StringRes val titleRes: Int) {
    APPS(R.string.acat_apps),
    LOGIC(R.string.acat_logic),
    VARIABLES(R.string.acat_vars),
    CONNECTIVITY(R.string.acat_net),
    SOUND(R.string.acat_sound),
    CALLS(R.string.acat_calls),
    NOTIFY(R.string.acat_notify),
    UI(R.string.acat_ui),
    SCREEN_READER(R.string.acat_sr_link),
    SYSTEM(R.string.acat_system)
}

package com.privarix.app.lightning

import com.privarix.app.PrivaRixApp
import com.privarix.app.data.model.Rule

/**
 * Empty when the app context isn't PrivaRixApp or the repository is null.
 */
internal suspend fun LightningTools.rules(): List<Rule> = (c.applicationContext as? PrivaRixApp)?.ruleRepository?.getAll().orEmpty()

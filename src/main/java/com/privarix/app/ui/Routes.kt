/*
 * Holds the navigation route strings; editRule builds a concrete EDIT_RULE route, substituting -1
 * for ruleId when no id is given.
 */
package com.privarix.app.ui

object Routes {
    const val HOME = "home"
    const val EDIT_RULE = "edit_rule?ruleId={ruleId}"
    const val VARIABLES = "variables"
    const val SETTINGS = "settings"
    const val RULES = "rules"
    const val ABOUT = "about"
    const val TEMPLATES = "templates"
    const val IMPORT_EXPORT = "import_export"
    const val AI = "ai"

    fun editRule(id: Long = -1) = "edit_rule?ruleId=$id"
}

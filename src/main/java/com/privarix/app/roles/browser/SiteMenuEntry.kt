package com.privarix.app.roles.browser

/**
 * An entry of the site/app menu: its id, label, whether it is enabled, and
 * the action it runs.
 */
data class SiteMenuEntry(val id: String, val label: String, val enabled: Boolean, val action: () -> Unit)

package com.privarix.app.roles.browser

/**
 * The Custom Tabs entry point: [BrowserActivity] running in custom-tab mode.
 */
class CustomTabActivity : BrowserActivity() {
    /**
     * This flag is the only difference from BrowserActivity and switches on custom-tab mode.
     */
    override val customTab: Boolean = true
}

package com.privarix.app.roles.browser

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * The browser role's entry for links other apps open: a custom-tab request (it carries
 * [BrowserActivity.CT_SESSION]) goes to [CustomTabActivity], any other link to [BrowserActivity].
 */
class BrowserEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val target = if (intent?.hasExtra(BrowserActivity.CT_SESSION) == true) CustomTabActivity::class.java
                     else BrowserActivity::class.java
        try { startActivity(Intent(intent).setClass(this, target)) } catch (_: Exception) {}
        finish()
    }
}

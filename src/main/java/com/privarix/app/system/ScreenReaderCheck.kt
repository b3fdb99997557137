/*
 * Suspendable check confirming an edit took effect by re-reading the enabled-services setting.
 */
package com.privarix.app.system

import android.content.Context
import android.provider.Settings

/** Verifies the screen-reader switch by reading the enabled-services setting back. */
internal class ScreenReaderCheck(
    private val context: Context,
    private val componentName: String,
    private val edit: A11yServiceList.Edit,
) : suspend () -> Boolean? {
    override suspend fun invoke(): Boolean? {
        // An unreadable setting or unparsable list yields null, meaning unknown rather than
        // failed.
        val current = SystemActions.readSetting(
            context,
            "secure",
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: return null
        val services = A11yServiceList.parse(current) ?: return null
        // True when the presence of componentName matches enabledAfter; edit must be Edit.Ok, or
        // the cast throws.
        return A11yServiceList.contains(services, componentName) == (edit as A11yServiceList.Edit.Ok).enabledAfter
    }
}

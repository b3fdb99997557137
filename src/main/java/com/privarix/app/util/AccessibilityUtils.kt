package com.privarix.app.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.privarix.app.service.GestureAccessibilityService
import com.privarix.app.system.A11yServiceList

/** The app's own accessibility service: whether it is on, and the system page that turns it on. */
object AccessibilityUtils {

    /** The service's flattened component id, as the system lists it. */
    fun component(ctx: Context): String =
        ComponentName(ctx, GestureAccessibilityService::class.java).flattenToString()

    fun isServiceEnabled(ctx: Context): Boolean {
        val raw = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            ?: return false
        return A11yServiceList.contains(raw.split(':'), component(ctx))
    }

    /** Opens the system accessibility settings; false when no screen can show them. */
    fun openAccessibilitySettings(ctx: Context): Boolean = try {
        ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Exception) { false }
}

package com.privarix.app.roles.home

import android.app.Activity
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Helpers for making this app the default Home app.
 */
object HomeSetup {
    const val REQ = 609

    /**
     * The package currently configured as the default Home/launcher, or null when the system
     * resolver would be shown instead.
     */
    fun currentHome(c: Context): String? = try {
        val ri = c.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY,
        )
        ri?.activityInfo?.packageName?.takeIf {
            it != "android" && !ri.activityInfo.name.endsWith("ResolverActivity")
        }
    } catch (e: Exception) { null }

    /** Is this package already the default Home/launcher? */
    fun isMaxHome(c: Context): Boolean {
        val r = currentHome(c)
        return r == c.packageName
    }

    /**
     * Ordered list of candidate Intents that may open the default-Home settings:
     *  1. The public standard action.
     *  2–4. Concrete activities of the system Settings app.
     *  5–7. Alternative action strings.
     */
    fun settingsCandidates(c: Context): List<Intent> {
        val out = mutableListOf<Intent>()
        out += Intent(Settings.ACTION_HOME_SETTINGS)
        out += Intent().setComponent(
            ComponentName(
                "com.android.settings",
                "com.android.settings.Settings\$PreferredListSettingsActivity"
            )
        )
        out += Intent().setComponent(
            ComponentName(
                "com.android.settings",
                "com.android.settings.Settings\$PreferredSettingsActivity"
            )
        )
        out += Intent().setComponent(
            ComponentName(
                "com.android.settings",
                "com.android.settings.Settings\$DefaultAppSettingsActivity"
            )
        )
        out += Intent("com.android.settings.PREFERRED_SETTINGS")
        out += Intent("android.settings.PREFERRED_SETTINGS")
        out += Intent("android.settings.MANAGE_DEFAULT_APPS_SETTINGS")
        return out
    }

    /** Returns the first candidate that resolves on this device, else null. */
    fun firstResolvable(c: Context, list: List<Intent>): Intent? =
        list.firstOrNull { i ->
            try { c.packageManager.resolveActivity(i, 0) != null } catch (e: Exception) { false }
        }

    /**
     * Requests the Home role through RoleManager when it is available and not yet held,
     * otherwise opens the picker.
     */
    fun request(a: Activity) {
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                val rm = a.getSystemService(RoleManager::class.java)
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME) && !rm.isRoleHeld(RoleManager.ROLE_HOME)) {
                    a.startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_HOME), REQ)
                    return
                }
            } catch (e: Exception) {
                /* fall through */
            }
        }
        // Fallback: system settings or the Home chooser.
        openPicker(a)
    }

    /**
     * Opens a screen for changing the default Home app, falling back to the current Home app's
     * details screen.
     */
    fun openPicker(c: Context) {
        // 1. The first resolvable default-Home settings screen.
        firstResolvable(c, settingsCandidates(c))?.let { if (start(c, it)) return }
        // 2. No launcher configured → the system "choose a default Home app" picker.
        if (currentHome(c) == null) {
            val chooser = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            if (start(c, chooser)) return
        }
        // 3. App details of the current Home app.
        currentHome(c)?.let { h ->
            start(c, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$h")))
        }
    }

    private fun start(c: Context, i: Intent): Boolean = try {
        if (c !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        c.startActivity(i)
        true
    } catch (e: Exception) {
        false
    }
}

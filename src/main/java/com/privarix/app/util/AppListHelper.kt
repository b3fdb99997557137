/*
 * Lists launchable apps by querying activities that answer a launcher MAIN intent, keeping one
 * InstalledApp per package, sorted case-insensitively by label.
 */
package com.privarix.app.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build

object AppListHelper {

    /**
     * Alle Apps mit Launcher-Eintrag, je Paket einmal, nach Label sortiert.
     */
    fun listLaunchableApps(context: Context): List<InstalledApp> {
        val pm = context.packageManager
        val mainIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

        // From API 33 the ResolveInfoFlags overload is used; older releases take the deprecated
        // int-flags call, both without flags.
        val resolveInfos: List<ResolveInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(mainIntent, PackageManager.ResolveInfoFlags.of(0L))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(mainIntent, 0)
        }

        // With two launcher activities, an app keeps the label of whichever one the query returned
        // first.
        return resolveInfos
            .map { info ->
                val label = info.loadLabel(pm).toString()
                val packageName = info.activityInfo.packageName
                InstalledApp(label, packageName)
            }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
    }
}

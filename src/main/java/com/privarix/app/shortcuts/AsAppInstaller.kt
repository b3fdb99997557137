/*
 * Installs a variant APK through a PackageInstaller session and uninstalls a package by name. Both
 * report through a broadcast PendingIntent from statusIntent, limited to this app and tagged with
 * the rule id and the operation. canRequest and openPermissionSettings cover the permission to
 * request installs.
 */
package com.privarix.app.shortcuts

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File

/**
 * PackageInstaller session install + uninstall of the per-rule variant APK.
 * Results are broadcast to this app with [RESULT_ACTION].
 */
object AsAppInstaller {

    const val RESULT_ACTION = "com.privarix.app.ASAPP_INSTALL_RESULT"
    const val EXTRA_RULE = "rule_id"
    const val EXTRA_OP = "op"

    fun canRequest(c: Context): Boolean = c.packageManager.canRequestPackageInstalls()

    /**
     * If the per-app unknown-sources screen can't be opened, it falls back to the security
     * settings, and a second failure is ignored.
     */
    fun openPermissionSettings(c: Context) {
        try {
            c.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${c.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            try { c.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
        }
    }

    /** Install/update the variant from [apk]; the result arrives as a [RESULT_ACTION] broadcast. */
    fun install(c: Context, apk: File, ruleId: Long) {
        val pi = c.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // setRequireUserAction exists only from Android 12 (S) onward, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        val id = pi.createSession(params)
        pi.openSession(id).use { session ->
            apk.inputStream().use { inp ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    inp.copyTo(out); session.fsync(out)
                }
            }
            session.commit(statusIntent(c, ruleId, "install").intentSender)
        }
    }

    fun uninstall(c: Context, pkg: String, ruleId: Long) {
        c.packageManager.packageInstaller.uninstall(pkg, statusIntent(c, ruleId, "uninstall").intentSender)
    }

    private fun statusIntent(c: Context, ruleId: Long, op: String): PendingIntent {
        val i = Intent(RESULT_ACTION).setPackage(c.packageName)
            .putExtra(EXTRA_RULE, ruleId).putExtra(EXTRA_OP, op)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        // The request code combines the rule id, truncated to Int, with the hash of the operation,
        // so install and uninstall of one rule get separate PendingIntents. FLAG_UPDATE_CURRENT
        // refreshes their extras. FLAG_MUTABLE lets the installer add its status extras.
        return PendingIntent.getBroadcast(c, ruleId.toInt() xor op.hashCode(), i, flags)
    }
}

package com.privarix.app.shortcuts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log
import android.widget.Toast
import com.privarix.app.R
import java.io.File

/**
 * A rule as its own installable app ("as-app"): package [AsAppBuilder.pkgFor] of the rule id, made
 * from the template asset, signed with [AsAppKey] and installed by [AsAppInstaller]. When the
 * as-app is opened it asks [RunRuleActivity] for its rule; only an as-app signed with this app's
 * as-app key is trusted.
 */
object AsApps {

    const val TEMPLATE_ASSET = "asapp/template.apk"
    private const val PREFS = "fmd_asapps"
    private const val TAG = "FmdAsApp"

    /** The rule id an as-app caller stands for; 0 for any other caller. */
    fun ruleIdFor(c: Context, caller: String?): Long {
        if (caller == null || !caller.startsWith(AsAppBuilder.PKG_PREFIX)) return 0
        return caller.removePrefix(AsAppBuilder.PKG_PREFIX).toLongOrNull(36) ?: 0
    }

    /** True when [caller] is an installed as-app signed with the certificate [AsAppKey] keeps. */
    fun trustedCaller(c: Context, caller: String?): Boolean {
        if (ruleIdFor(c, caller) <= 0) return false
        val mine = c.getSharedPreferences(AsAppKey.PREFS, Context.MODE_PRIVATE).getString("cert", null)
            ?.let { Base64.decode(it, Base64.NO_WRAP) } ?: return false
        return try {
            c.packageManager.getPackageInfo(caller!!, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners?.any { it.toByteArray().contentEquals(mine) } == true
        } catch (_: Exception) { false }
    }

    /** Counts the runs of a rule through its as-app. */
    fun onRanFromGesture(c: Context, ruleId: Long) {
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        p.edit().putInt("runs_$ruleId", p.getInt("runs_$ruleId", 0) + 1).apply()
    }

    /** Builds the rule's as-app (label [label]) and starts its install; the outcome comes to [ResultReceiver]. */
    fun install(c: Context, ruleId: Long, label: String) {
        val template = c.assets.open(TEMPLATE_ASSET).use { it.readBytes() }
        // Ten-second steps since 1970: a newer build has a higher version until 2286, within patchApk's range.
        val unsigned = AsAppBuilder.patchApk(template, AsAppBuilder.pkgFor(ruleId), label,
            (System.currentTimeMillis() / 10_000).toInt())
        val key = AsAppKey.get(c)
        val dir = File(c.cacheDir, "asapp").apply { mkdirs() }
        val apk = AsAppBuilder.sign(unsigned, key.privateKey, key.cert, File(dir, "r$ruleId.apk"))
        AsAppInstaller.install(c, apk, ruleId)
    }

    fun uninstall(c: Context, ruleId: Long) = AsAppInstaller.uninstall(c, AsAppBuilder.pkgFor(ruleId), ruleId)

    /** Receives [AsAppInstaller.RESULT_ACTION]: asks for the user's confirmation when needed, else tells the outcome. */
    class ResultReceiver : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val id = i.getLongExtra(AsAppInstaller.EXTRA_RULE, 0L)
            val st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            Log.i(TAG, "${i.getStringExtra(AsAppInstaller.EXTRA_OP)} rule=$id status=$st")
            if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                @Suppress("DEPRECATION")
                (i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.let {
                    try { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
                }
                return
            }
            val msg = when {
                st != PackageInstaller.STATUS_SUCCESS -> R.string.asapp_fail
                i.getStringExtra(AsAppInstaller.EXTRA_OP) == "uninstall" -> R.string.asapp_off_done
                else -> R.string.asapp_on_done
            }
            Toast.makeText(c, msg, Toast.LENGTH_LONG).show()
        }
    }
}

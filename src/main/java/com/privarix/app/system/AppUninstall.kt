package com.privarix.app.system

import android.content.Context
import android.content.pm.ApplicationInfo
import com.privarix.app.R
import com.privarix.app.util.ActionOutcome
import com.privarix.app.util.L10n

/**
 * Uninstalls an app through Shizuku (`pm uninstall`) behind the [NameMatch.risk] gates: this app,
 * critical and system packages are refused; Shizuku itself and enabled accessibility services get
 * a warning and a second confirmation.
 */
object AppUninstall {

    /** The installed app [pkg] with its [label]; [refusal] (never uninstall) or [warning] (ask twice). */
    data class Check(val pkg: String, val label: String, val refusal: String?, val warning: String?)

    private fun s(c: Context, id: Int, vararg a: Any) = L10n.str(c, id, *a)

    /** The gates for [pkgOrQuery]; null when it is not the package name of an installed app. */
    fun check(c: Context, pkgOrQuery: String): Check? {
        val pkg = pkgOrQuery.trim()
        if (!NameMatch.validPackage(pkg)) return null
        val pm = c.packageManager
        val info = try { pm.getApplicationInfo(pkg, 0) } catch (_: Exception) { return null }
        val label = try { pm.getApplicationLabel(info).toString() } catch (_: Exception) { pkg }.ifBlank { pkg }
        val system = info.flags and ApplicationInfo.FLAG_SYSTEM != 0
        val a11y = SystemActions.enabledComponents(c).map { it.substringBefore('/') }.toSet()
        return when (NameMatch.risk(pkg, setOf(c.packageName), system, a11y)) {
            NameMatch.Risk.REFUSE_SELF -> Check(pkg, label, s(c, R.string.un_refuse_self), null)
            NameMatch.Risk.REFUSE_CRITICAL -> Check(pkg, label, s(c, R.string.un_refuse_critical, label), null)
            NameMatch.Risk.REFUSE_SYSTEM -> Check(pkg, label, s(c, R.string.un_refuse_system, label), null)
            NameMatch.Risk.WARN_SHIZUKU -> Check(pkg, label, null, s(c, R.string.un_warn_shizuku, label))
            NameMatch.Risk.WARN_A11Y -> Check(pkg, label, null, s(c, R.string.un_warn_a11y, label))
            NameMatch.Risk.OK -> Check(pkg, label, null, null)
        }
    }

    /** Runs `pm uninstall` for a checked app; a refused check never reaches the shell. */
    suspend fun uninstall(c: Context, check: Check): ActionOutcome {
        check.refusal?.let { return ActionOutcome(false, it) }
        val r = ShizukuShell.exec(c, "pm uninstall ${ShizukuShell.q(check.pkg)}", 30_000)
        return if (NameMatch.uninstallOk(r.code, r.out)) ActionOutcome(true, s(c, R.string.un_done, check.label))
        else ActionOutcome(false, s(c, R.string.un_failed, check.label, r.out.take(200)))
    }

    /** The SYS_UNINSTALL action: checks [pkg], asks the user (twice after a warning), uninstalls. */
    suspend fun askAndUninstall(c: Context, pkg: String): ActionOutcome {
        val p = pkg.trim()
        if (!NameMatch.validPackage(p)) return ActionOutcome(false, s(c, R.string.un_bad_pkg, p))
        val ck = check(c, p) ?: return ActionOutcome(false, s(c, R.string.un_not_installed, p))
        ck.refusal?.let { return ActionOutcome(false, it) }
        val title = s(c, R.string.un_dialog, ck.label)
        val ok = s(c, R.string.un_ok)
        val cancel = s(c, R.string.un_cancel)
        val yes = Confirm.ask(c, title, listOfNotNull(ck.warning, s(c, R.string.un_confirm, ck.label, ck.pkg))
            .joinToString("\n\n"), ok, cancel) &&
            (ck.warning == null || Confirm.ask(c, title, s(c, R.string.un_confirm_again, ck.label), ok, cancel))
        if (!yes) return ActionOutcome(false, s(c, R.string.un_cancelled, ck.label))
        return uninstall(c, ck)
    }
}

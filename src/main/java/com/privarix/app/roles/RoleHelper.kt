package com.privarix.app.roles

import android.app.Activity
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.provider.Telephony
import com.privarix.app.R
import com.privarix.app.roles.home.HomeSetup

/**
 * Centralized role / default-app logic built on the platform RoleManager.
 *
 * HOME is not checked through isRoleHeld; it is checked against the resolved
 * default HOME activity via [HomeSetup].
 */
object RoleHelper {

    /** Contacts filters are toggled by enabling or resetting an alias component in the manifest. */
    private fun contactsAlias(c: Context) = ComponentName(c, "com.privarix.app.roles.contacts.ContactsFiltersAlias")
    /**
     * Only an explicit ENABLED state counts as on. DEFAULT, which is what turning filters off
     * writes, reads as off, and any lookup failure also reads as off.
     */
    fun contactsFiltersOn(c: Context): Boolean = try {
        val s = c.packageManager.getComponentEnabledSetting(contactsAlias(c))
        s == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    } catch (e: Exception) { false }
    fun setContactsFilters(c: Context, on: Boolean) {
        try {
            // Off resets the alias to DEFAULT rather than DISABLED, so the manifest's own enabled
            // attribute applies again. DONT_KILL_APP keeps the running process alive across the
            // change.
            c.packageManager.setComponentEnabledSetting(
                contactsAlias(c),
                if (on) android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                android.content.pm.PackageManager.DONT_KILL_APP
            )
        } catch (_: Exception) {}
    }

    // ---------- BROWSER ----------
    fun browserHeld(c: Context): Boolean = if (Build.VERSION.SDK_INT >= 29) heldRm(c, "android.app.role.BROWSER") else false

    /**
     * The real default browser: the browsable https handler that resolves,
     * excluding the framework's own "android" resolver, which is what resolves
     * when no default browser has been chosen.
     */
    fun realDefaultBrowser(c: Context): ResolveInfo? = try {
        // A browsable https view intent stands in for "any web link". MATCH_DEFAULT_ONLY limits
        // the result to handlers that could open it without a chooser.
        val probe = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("https://example.com") }.addCategory(Intent.CATEGORY_BROWSABLE)
        c.packageManager.resolveActivity(probe, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)
            ?.takeIf { it.activityInfo != null && it.activityInfo.packageName != "android" }
    } catch (e: Exception) { null }

    /** True iff this app is the real default browser. */
    fun realDefaultBrowserIsMax(c: Context): Boolean = realDefaultBrowser(c)?.activityInfo?.packageName == c.packageName

    /** Human label of the real default browser, or the no-default text. */
    fun realDefaultBrowserLabel(c: Context): String {
        val b = realDefaultBrowser(c)
        val name = when {
            b == null -> null
            // When this app is the default, its own label string is shown instead of the package
            // label.
            b.activityInfo.packageName == c.packageName -> c.getString(R.string.fmd_lbl_browser)
            else -> try { b.activityInfo.applicationInfo.loadLabel(c.packageManager).toString() } catch (_: Exception) { b.activityInfo.packageName }
        }
        // A null browser (none resolved, or only the framework resolver) maps to the no-default
        // text.
        return name ?: c.getString(R.string.fmd_browser_no_default)
    }

    // ---------- HOME (Launcher) ----------
    /** Routed through the resolved-HOME check in [HomeSetup]. */
    fun homeHeld(c: Context): Boolean = HomeSetup.isMaxHome(c)

    // ---------- ASSISTANT ----------
    fun assistantHeld(c: Context): Boolean = if (Build.VERSION.SDK_INT >= 29) heldRm(c, "android.app.role.ASSISTANT") else false

    // ---------- NOTES (API 34+) ----------
    fun notesHeld(c: Context): Boolean = if (Build.VERSION.SDK_INT >= 34) heldRm(c, "android.app.role.NOTES") else false

    // ---------- SMS ----------
    fun smsHeld(c: Context): Boolean = try {
        // Telephony's default SMS package is checked first. RoleManager is consulted only if that
        // call throws, and only on API 29+.
        Telephony.Sms.getDefaultSmsPackage(c) == c.packageName
    } catch (e: Exception) {
        if (Build.VERSION.SDK_INT >= 29) heldRm(c, "android.app.role.SMS") else false
    }

    fun dialerHeld(c: Context): Boolean = if (Build.VERSION.SDK_INT >= 29) heldRm(c, "android.app.role.DIALER") else false
    fun callScreenHeld(c: Context): Boolean = if (Build.VERSION.SDK_INT >= 29) heldRm(c, "android.app.role.CALL_SCREENING") else false

    /**
     * Returns false below API 29, when RoleManager is absent, or on any exception, so callers
     * never see a throw.
     */
    private fun heldRm(c: Context, r: String): Boolean = try {
        if (Build.VERSION.SDK_INT >= 29)
            c.getSystemService(RoleManager::class.java)?.isRoleHeld(r) == true else false
    } catch (e: Exception) { false }

    /** Is the role available on this device at all. */
    fun available(c: Context, role: String): Boolean = try {
        if (Build.VERSION.SDK_INT >= 29)
            c.getSystemService(RoleManager::class.java)?.isRoleAvailable(role) == true else false
    } catch (e: Exception) { false }

    /**
     * Request a role via the system RoleManager flow; falls back to the settings
     * screen when the role is unavailable, already held, or the request fails.
     */
    fun request(activity: Activity, role: String, reqCode: Int) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                val rm = activity.getSystemService(RoleManager::class.java)
                // The system request dialog is shown only for an available role this app does not
                // yet hold. Every other case falls through to settings.
                if (rm?.isRoleAvailable(role) == true && rm.isRoleHeld(role).not()) {
                    activity.startActivityForResult(rm.createRequestRoleIntent(role), reqCode)
                    return
                }
            }
        } catch (_: Exception) { }
        // Reached on API < 29, for an unavailable or already held role, or after any exception in
        // the request path.
        openSettingsFallback(activity, role)
    }

    /** Open the most specific settings screen for a role (fallback / 'Open settings' button). */
    fun openSettingsFallback(c: Context, role: String) {
        val candidates: List<Intent> = when {
            role.contains("BROWSER") -> listOf(
                Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
                Intent(Settings.ACTION_SETTINGS)
            )
            // A bare "HOME" string, not only a full role name, routes to the home settings screen.
            role.contains("HOME") || role == "HOME" -> listOf(
                Intent(Settings.ACTION_HOME_SETTINGS),
                Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
            )
            role.contains("ASSISTANT") -> listOf(
                Intent(Settings.ACTION_VOICE_INPUT_SETTINGS),
                Intent(Settings.ACTION_VOICE_INPUT_SETTINGS),
                Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
            )
            // The SMS change-default dialog names this package, so the user is asked about this
            // app directly.
            role.contains("SMS") -> listOf(
                Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT).putExtra("package", c.packageName),
                Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
            )
            role.contains("DIALER") -> listOf(
                Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
                Intent(Settings.ACTION_SETTINGS)
            )
            else -> listOf(
                Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
                Intent(Settings.ACTION_SETTINGS)
            )
        }
        // Candidates are tried in order and the first that starts wins. NEW_TASK is added because
        // c may not be an Activity. If every start throws, nothing opens.
        for (i in candidates) {
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                c.startActivity(i); return
            } catch (_: Exception) { }
        }
    }
}

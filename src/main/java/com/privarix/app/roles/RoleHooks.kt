/*
 * Lists the communication roles the app can claim (SMS, dialer, call screening, wallet) and checks
 * each one against the device and this package. qualified asks PackageManager whether every
 * required intent resolves to a component in this app of the stated kind. openIntent looks up the
 * app's own screen for a role through openAction. held asks RoleManager. No state is kept: each
 * function reads only the CommsRole it is given.
 */
package com.privarix.app.roles

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.privarix.app.R

/**
 * Communication roles the app can claim, each with the intents its own
 * components must resolve for the role to qualify.
 */
object RoleHooks {

    /**
     * Selects which PackageManager query qualified runs for a required intent.
     */
    enum class Kind { ACTIVITY, RECEIVER, SERVICE }

    data class CommsRole(
        val role: String,
        val short: String,
        val label: Int,          // fmd_role_* string
        val minSdk: Int,
        val reqCode: Int,
        val required: List<Pair<Intent, Kind>>
    )

    /** Roles with their required hooks, minimum API level and request code. */
    val COMMS: List<CommsRole> = listOf(
        CommsRole(
            "android.app.role.SMS", "SMS", R.string.fmd_role_sms, 29, 604,
            listOf(
                Intent("android.provider.Telephony.SMS_DELIVER") to Kind.RECEIVER,
                Intent("android.provider.Telephony.WAP_PUSH_DELIVER").setType("application/vnd.wap.mms-message") to Kind.RECEIVER,
                Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:1")) to Kind.SERVICE,
                Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:1")) to Kind.ACTIVITY
            )
        ),
        CommsRole(
            "android.app.role.DIALER", "DIALER", R.string.fmd_role_dialer, 29, 605,
            listOf(
                Intent(Intent.ACTION_DIAL) to Kind.ACTIVITY,
                Intent("android.telecom.InCallService") to Kind.SERVICE
            )
        ),
        CommsRole(
            "android.app.role.CALL_SCREENING", "CALL_SCREENING", R.string.fmd_role_call_screen, 29, 606,
            listOf(Intent("android.telecom.CallScreeningService") to Kind.SERVICE)
        ),
        CommsRole(
            "android.app.role.WALLET", "WALLET", R.string.fmd_role_wallet_payment, 34, 607,
            listOf(Intent("android.nfc.cardemulation.action.HOST_APDU_SERVICE") to Kind.SERVICE)
        )
    )

    /** Action of the app's own activity that opens a role's screen. */
    fun openAction(s: String) = "com.privarix.roles.OPEN.$s"

    /**
     * Returns false below minSdk. Otherwise returns true only if every required intent resolves to
     * at least one component here, so an empty list passes. For example, DIALER on API 29 needs
     * both an ACTION_DIAL activity and an InCallService service.
     */
    fun qualified(c: Context, r: CommsRole): Boolean {
        if (Build.VERSION.SDK_INT < r.minSdk) return false
        val pm = c.packageManager
        for ((i, k) in r.required) {
            // Copying keeps setPackage and addCategory from changing the shared intents stored in
            // COMMS.
            val probe = Intent(i).setPackage(c.packageName)
            val ok = try {
                when (k) {
                    // CATEGORY_DEFAULT is added because MATCH_DEFAULT_ONLY only matches filters
                    // that declare it.
                    Kind.ACTIVITY -> pm.queryIntentActivities(probe.addCategory(Intent.CATEGORY_DEFAULT), PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()
                    Kind.RECEIVER -> pm.queryBroadcastReceivers(probe, 0).isNotEmpty()
                    Kind.SERVICE -> pm.queryIntentServices(probe, 0).isNotEmpty()
                }
            } catch (_: Exception) { false }
            // A query that throws counts as unresolved, so the role fails.
            if (!ok) return false
        }
        return true
    }

    fun openIntent(c: Context, r: CommsRole): Intent? {
        val i = Intent(openAction(r.short)).setPackage(c.packageName)
        // Returns null when no activity in this package handles the action, e.g.
        // "com.privarix.roles.OPEN.WALLET".
        return i.takeIf { c.packageManager.queryIntentActivities(it, 0).isNotEmpty() }
    }

    /**
     * Gives false below API 29 or on any exception. minSdk is not checked here, so WALLET on API
     * 29–33 still goes to RoleManager.
     */
    fun held(c: Context, r: CommsRole): Boolean = try {
        if (Build.VERSION.SDK_INT >= 29) c.getSystemService(RoleManager::class.java)?.isRoleHeld(r.role) == true else false
    } catch (_: Exception) { false }
}

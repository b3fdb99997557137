package com.privarix.app.shortcuts

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction

/**
 * A rule that only opens an app or calls/dials a number, with no conditions, is started by the
 * shortcut's own activity (it is in the foreground, so the start is allowed at once) instead of the
 * rule runner.
 */
object DirectLaunch {

    sealed class Plan {
        data class OpenApp(val pkg: String) : Plan()
        data class Call(val number: String, val direct: Boolean) : Plan()
        object Runner : Plan()
    }

    /** Before Android 10 a background start needs no help: the runner takes every rule. */
    fun legacy(c: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    fun plan(actions: List<GestureAction>, conditionCount: Int, hasCall: Boolean): Plan {
        val a = actions.singleOrNull() ?: return Plan.Runner
        if (conditionCount > 0 || !a.conditions.isNullOrEmpty() || a.delay() > 0 || a.param.isBlank()) return Plan.Runner
        return when (a.type) {
            ActionType.OPEN_APP -> Plan.OpenApp(a.param)
            ActionType.CALL_CONTACT -> Plan.Call(a.param, hasCall)
            ActionType.DIAL_NUMBER -> Plan.Call(a.param, false)
            else -> Plan.Runner
        }
    }

    fun intent(c: Context, p: Plan): Intent? = when (p) {
        is Plan.OpenApp -> c.packageManager.getLaunchIntentForPackage(p.pkg)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        is Plan.Call -> Intent(if (p.direct) Intent.ACTION_CALL else Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(p.number)))
        Plan.Runner -> null
    }
}

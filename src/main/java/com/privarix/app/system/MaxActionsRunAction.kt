/*
 * Runs one gesture action by branching on its type and handing it to a helper on MaxActions, such
 * as toggle, shellOk or the messaging handlers. Each helper's outcome becomes this function's
 * result. Types outside these groups give null. Some branches also speak their message through
 * Actions3Bridge.say, depending on run.ruleId and success. If a branch throws
 * ShizukuShell.Unavailable, the catch gives null for connectivity toggles other than NFC and a
 * failed outcome for every other type.
 */
package com.privarix.app.system

import android.content.Context
import android.nfc.NfcAdapter
import com.privarix.app.R
import com.privarix.app.data.model.ActionCategory
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.engine.RunContext
import com.privarix.app.util.ActionOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs connectivity, system and messaging actions; returns null for any other action type. */
internal suspend fun MaxActions.runAction(action: GestureAction, context: Context, run: RunContext): ActionOutcome? = try {
    // The when is the try's value, so each branch's ActionOutcome (or null from else) is what
    // runAction returns.
    when (action.type) {
        // ─── connectivity ───
        ActionType.NET_WIFI ->
            toggle(context, action.mode.orEmpty(), s(context, R.string.a_net_wifi), { wifiState(context) }) { context.wifiLabel(it) }
        ActionType.NET_AIRPLANE ->
            toggle(context, action.mode.orEmpty(), s(context, R.string.a_net_airplane), { airplaneState(context) }) { context.airplaneLabel(it) }
        ActionType.NET_LOCATION ->
            toggle(context, action.mode.orEmpty(), s(context, R.string.a_net_location), { locationState(context) }) { context.locationLabel(it) }
        ActionType.NET_NFC -> {
            // With no default NFC adapter, return fail exits runAction at once with a failure
            // outcome, so toggle never runs.
            val adapter = NfcAdapter.getDefaultAdapter(context) ?: return fail(context, R.string.nfc_none)
            toggle(context, action.mode.orEmpty(), s(context, R.string.a_net_nfc), { nfcState(adapter) }) { context.nfcLabel(it) }
        }
        ActionType.LIGHTNING_TALK -> {
            // lightningTalk runs on the main dispatcher, and its (ok, message) pair is unpacked
            // here.
            val (ok, msg) = withContext(Dispatchers.Main) { lightningTalk(context) }
            val outcome = ActionOutcome(ok, msg)
            // A failure is spoken whenever its message is non-blank; a success is spoken only if
            // ruleId is nonzero. For example, ruleId 0 with ok false still speaks.
            if (msg.isNotBlank() && !(run.ruleId == 0L && ok)) Actions3Bridge.say(context, msg)
            outcome
        }
        ActionType.LIVE_TOGGLE -> {
            val (ok, msg) = withContext(Dispatchers.Main) { liveToggle(context) }
            val outcome = ActionOutcome(ok, msg)
            // Unlike the branches around it, this one ignores ok: it speaks only when ruleId is
            // nonzero.
            if (msg.isNotBlank() && run.ruleId != 0L) Actions3Bridge.say(context, msg)
            outcome
        }
        ActionType.VOICE_CHAT_TOGGLE -> {
            val (ok, msg) = withContext(Dispatchers.Main) { voiceChatToggle(context) }
            val outcome = ActionOutcome(ok, msg)
            if (msg.isNotBlank() && !(run.ruleId == 0L && ok)) Actions3Bridge.say(context, msg)
            outcome
        }

        // ─── system ───
        ActionType.SYS_LOCK       -> shellOk(context, "input keyevent 223", R.string.sys_locked)
        // This sends the same keyevent 223 as SYS_LOCK; only the success message differs.
        ActionType.SYS_SCREEN_OFF -> shellOk(context, "input keyevent 223", R.string.sys_screen_off_done)
        ActionType.SYS_SCREENSHOT -> screenshot(context)
        // Any non-null outcome from pkgCmd is returned as is. Only a null result leads to the
        // success message, which uses displayLabel, or param when displayLabel is blank.
        ActionType.SYS_FORCE_STOP ->
            pkgCmd(context, action.param) { forceStopCommand(it) }
                ?: ok(context, R.string.sys_force_stopped, action.displayLabel.ifBlank { action.param })
        ActionType.SYS_FREEZE     -> freeze(context, action)
        ActionType.SYS_SHELL      -> shell(context, action, run)
        ActionType.SYS_A11Y_SERVICE -> {
            val r = SystemActions.run(context, action)
            // Speaks only when the run succeeded and ruleId is nonzero.
            if (run.ruleId != 0L && r.ok) Actions3Bridge.say(context, r.message)
            r
        }
        ActionType.SYS_UNINSTALL -> {
            val r = AppUninstall.askAndUninstall(context, action.param)
            if (run.ruleId != 0L && r.ok) Actions3Bridge.say(context, r.message)
            r
        }
        ActionType.SYS_SETTING    -> setting(context, action)

        // ─── messaging ───
        ActionType.CALL_ANSWER    -> answer(context)
        ActionType.SMS_SEND       -> sms(context, action)
        ActionType.NOTIF_READ     -> notifRead(context, action, run)
        ActionType.NOTIF_DISMISS  -> notifDismiss(context, action)
        ActionType.NOTIF_REPLY    -> notifReply(context, action, run)

        else -> null   // not a system/connectivity/messaging action
    }
} catch (e: ShizukuShell.Unavailable) {
    // Shizuku unavailable: connectivity toggles other than NFC yield null,
    // everything else reports the error (its own message if it has one).
    if (action.type.category == ActionCategory.CONNECTIVITY
        && action.type != ActionType.NET_NFC
    ) null
    else ActionOutcome(false, e.message ?: s(context, R.string.sys_err_shizuku_not_running))
}

/*
 * Builds the short, localized parameter text shown for a gesture action, picking per action type
 * between the raw user value, a reformatted value or a string-resource template. `details` handles
 * types needing no template, plus the UI-interaction layout, and passes the rest to
 * `otherDetails`. A null from `otherDetails` means no case matched: types needing Shizuku then get
 * their text from `Edition`, and every other type gets an empty string. `mode` and `text` send all
 * resource lookups through `L10n.str`. `delayLine` builds the delay text separately.
 */
package com.privarix.app.util

import android.content.Context

import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.edition.Edition
import com.privarix.app.engine.LogicEngine
import com.privarix.app.interop.ReaderLink

/**
 * Locale-aware, human one-liner for an action's parameters.
 */
object ActionSummary {

    fun details(c: Context, a: GestureAction): String = when (a.type) {
        // Verbatim user data (or a resolved name) — not translated.
        ActionType.OPEN_APP, ActionType.CALL_CONTACT, ActionType.SHOW_TOAST,
        ActionType.DIAL_NUMBER, ActionType.CUSTOM_INTENT -> a.param

        // "Artist · Track" display fields.
        ActionType.YT_PLAY -> a.param.replace("|", " · ")

        // A specific activity — its friendly label.
        ActionType.APP_ACTIVITY -> a.displayLabel.ifBlank { a.param }

        // Resolves the localized context once and uses it for the mode word, the target and the
        // timeout. The target embeds `param` only in text mode; otherwise it is the fixed focus
        // label.
        ActionType.UI_INTERACTION -> {
            val lc = L10n.ctx(c)
            val mode = lc.getString(UiInteraction.modeLabel(a.mode))
            val target = if (UiInteraction.isText(a)) lc.getString(R.string.ui_target_text_value, a.param)
                         else lc.getString(R.string.ui_target_focus)
            lc.getString(R.string.ui_summary, mode, target, UiInteraction.timeout(a))
        }

        // Everything else: localized template with substitutions, in a single place.
        else -> otherDetails(c, a)
            // A Shizuku `system` op — the summary comes from the edition.
            ?: if (a.type.needsShizuku) Edition.systemActionSummary(c, a) else ""
    }

    /** "ON"/"OFF"/"FREEZE"/"UNFREEZE"/toggle → localized word. */
    private fun mode(c: Context, m: String?) = L10n.str(c, when (m) {
        "ON" -> R.string.mode_on
        "OFF" -> R.string.mode_off
        "FREEZE" -> R.string.mode_freeze
        "UNFREEZE" -> R.string.mode_unfreeze
        else -> R.string.mode_toggle
    })

    /** Formats a localized template with the action's substitutions. */
    private fun text(c: Context, id: Int, vararg x: Any) = L10n.str(c, id, *x)

    /** Localized one-line detail for `mode`/params of the remaining action types; null if none applies. */
    private fun otherDetails(c: Context, a: GestureAction): String? = when (a.type) {
        // Network toggles show only the mode word; a null or unrecognized mode reads as toggle.
        ActionType.NET_WIFI, ActionType.NET_AIRPLANE, ActionType.NET_LOCATION, ActionType.NET_NFC ->
            mode(c, a.mode)
        // The volume level defaults to 50 when `value` is null.
        ActionType.SOUND_VOLUME ->
            text(c, R.string.vol_summary, text(c, Actions3.streamLabel(a.mode)), a.value ?: 50)
        ActionType.SOUND_RINGER -> text(c, Actions3.ringerLabel(a.mode))
        // The order of branches decides the case: a non-blank `param` wins even when `mode` is
        // "ALARM".
        ActionType.SOUND_PLAY ->
            text(c, when {
                !a.param.isNullOrBlank() -> R.string.sound_custom
                a.mode == "ALARM" -> R.string.sound_alarm
                else -> R.string.sound_notification
            })
        ActionType.SOUND_TTS -> a.param
        ActionType.SOUND_VIBRATE -> a.param

        ActionType.SR_ACTION -> text(c, ReaderLink.actionLabel(a.mode))
        ActionType.SR_SPEAK -> a.param

        ActionType.SMS_SEND ->
            text(c, R.string.sms_summary, a.displayLabel.ifBlank { a.param }, a.extra ?: "")

        // The slot defaults to 1, and a null button list counts as 0 buttons.
        ActionType.NOTIF_SHOW -> text(c, R.string.notif_show_summary, a.param, a.value ?: 1, (a.buttons ?: emptyList()).size)
        // A null or 0 `value` means clear all; `value` 3 gives the slot template filled with 3.
        ActionType.NOTIF_CLEAR ->
            if ((a.value ?: 0) == 0) text(c, R.string.notif_clear_all) else text(c, R.string.notif_slot, a.value ?: 0)
        // Notification ops: "app · text", blank parts left out.
        ActionType.NOTIF_READ, ActionType.NOTIF_DISMISS, ActionType.NOTIF_REPLY -> {
            // A blank app falls back to the "any app" text, so with `param` "" and `extra` "hi"
            // the result is that text, then " · hi". A blank `extra` leaves only the app part.
            val an = a.param.orEmpty().ifBlank { text(c, R.string.any_app) }
            listOf(an, a.extra ?: "").filter { it.isNotBlank() }.joinToString(" · ")
        }
        // The swipe value defaults to 300 when null.
        ActionType.UI_SWIPE ->
            text(c, R.string.swipe_summary, text(c, Actions3.directionLabel(a.mode)), a.value ?: 300)
        ActionType.UI_GLOBAL -> text(c, Actions3.globalLabel(a.mode))

        // System / Shizuku operations.
        ActionType.SYS_FORCE_STOP, ActionType.SYS_UNINSTALL -> a.displayLabel.ifBlank { a.param }
        ActionType.SYS_FREEZE ->
            text(c, R.string.label_with_value, a.displayLabel.ifBlank { a.param }, mode(c, a.mode))
        // Keeps at most 60 characters of the command, then appends " → extra" only when `extra` is
        // not blank.
        ActionType.SYS_SHELL -> a.param.take(60) + if (a.extra.isNullOrBlank()) "" else " → ${a.extra}"
        // A null `mode` becomes "system"; with `param` "x" and a null `extra` the result is
        // "system/x = ".
        ActionType.SYS_SETTING -> "${a.mode ?: "system"}/${a.param} = ${a.extra ?: ""}"
        // An empty string is non-null, so these types never reach the `Edition` fallback in
        // `details`.
        ActionType.SYS_LOCK, ActionType.SYS_SCREEN_OFF, ActionType.SYS_SCREENSHOT -> ""

        ActionType.CALL_ANSWER, ActionType.CALL_REJECT, ActionType.CALL_END -> ""

        // Logic blocks.
        ActionType.LOGIC_IF, ActionType.LOGIC_ELSE_IF, ActionType.LOGIC_REPEAT_WHILE,
        ActionType.LOGIC_WAIT_UNTIL -> {
            // An empty condition list shows the no-condition text. Otherwise
            // `conditionSummary(sp)` returns a function that is called with the context.
            val cond = a.conditionSpec().let { sp ->
                if (sp.conditions.isEmpty()) text(c, R.string.logic_no_condition) else conditionSummary(sp)(c)
            }
            when (a.type) {
                // Integer division of the timeout by 1000 gives whole seconds, so 2500 becomes 2.
                ActionType.LOGIC_WAIT_UNTIL -> text(c, R.string.wait_until_summary, cond, (LogicEngine.waitTimeout(a) / 1000).toInt())
                ActionType.LOGIC_REPEAT_WHILE -> text(c, R.string.while_summary, cond, LogicEngine.whileCap(a))
                else -> cond
            }
        }
        ActionType.LOGIC_REPEAT -> text(c, R.string.repeat_summary, LogicEngine.repeatCount(a))
        ActionType.LOGIC_ELSE,
        ActionType.LOGIC_END_IF,
        ActionType.LOGIC_END_REPEAT, ActionType.LOGIC_BREAK, ActionType.LOGIC_STOP -> ""

        // Rules & variables.
        ActionType.RUN_RULE -> a.displayLabel
        ActionType.VAR_SET -> text(c, R.string.var_set_summary, a.param, a.extra ?: "")
        // Increment and decrement share one template, and the step defaults to "1".
        ActionType.VAR_DEC, ActionType.VAR_INC -> text(c, R.string.var_inc_summary, a.param, a.extra ?: "1")
        ActionType.VAR_APPEND -> text(c, R.string.var_append_summary, a.param, a.extra ?: "")
        ActionType.VAR_CLEAR -> a.param

        else -> null
    }

    /**
     * Returns the delay text only for a positive delay; zero or a negative delay gives null.
     */
    fun delayLine(c: Context, a: GestureAction): String? {
        val d = a.delay()
        return if (d > 0) L10n.str(c, R.string.action_delay_summary, d) else null
    }
}

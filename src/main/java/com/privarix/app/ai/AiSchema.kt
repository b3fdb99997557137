/*
 * Builds the system prompt that tells a language model to answer with one JSON automation rule in
 * the app's format. systemPrompt appends fixed schema text, then fills the lists of triggers,
 * actions, conditions and comparison codes straight from the GestureType, ActionType,
 * ConditionType and CompareOp enums. Each listed action gets its field hints from help. Because
 * the lists are read from the enums on every call, adding or renaming an entry changes the prompt
 * without editing this file. Nothing is cached, so each call builds the string again.
 */
package com.privarix.app.ai

import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.CompareOp
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.GestureType

/**
 * Builds the system prompt that teaches the model the app's rule schema,
 * from the real enums.
 */
object AiSchema {

    /**
     * The prompt is assembled line by line, so the model sees the fixed rules before the lists
     * that the enums fill in.
     */
    fun systemPrompt(): String = buildString {
        appendLine("You convert a user's description (usually Arabic) into ONE automation rule for the Android app Future magic Droid.")
        appendLine("Reply with a single JSON object only, no prose, no markdown. Schema:")
        // The rule shape is fixed text here and is not checked against any model class, so a
        // renamed rule field must also be changed in this line.
        appendLine("{\"name\": string (<=60 chars, in the user's language), \"trigger\": TRIGGER, \"triggerConfig\": object (optional), \"enabled\": true, \"actions\": [ACTION...], \"localVars\": [{\"name\",\"type\":\"NUMBER|TEXT|BOOLEAN\",\"value\"}] (optional)}")
        // The delay range of 0 to 5000 ms is only asked of the model; nothing in this object
        // enforces it.
        appendLine("ACTION = {\"type\": ACTION_TYPE, \"param\": string, \"extra\": string, \"mode\": string, \"target\": string, \"value\": int, \"delayMs\": int 0..5000, \"timeoutMs\": int, \"conditions\": [CONDITION], \"logic\": \"AND|OR\"}. Omit unused fields.")
        appendLine("CONDITION = {\"type\": CONDITION_TYPE, \"required\": true|false, \"param\": string, \"op\": int, \"value\": string}.")
        // The same conditions array either gates one action or forms the test of a block,
        // depending on the action type.
        appendLine("Conditions on a normal action gate that action. On LOGIC_IF / LOGIC_ELSE_IF / LOGIC_REPEAT_WHILE / LOGIC_WAIT_UNTIL they ARE the test.")
        // Block syntax is given only in words, so the model must open and close blocks in the
        // order shown.
        appendLine("Blocks: LOGIC_IF ... [LOGIC_ELSE_IF ...] [LOGIC_ELSE ...] LOGIC_END_IF ; LOGIC_REPEAT(value=count) ... LOGIC_END_REPEAT ; LOGIC_REPEAT_WHILE(value=max iterations) ... LOGIC_END_REPEAT. Every block must be closed.")
        appendLine("Text fields accept tokens {battery} {time} {date} {charging} {wifi_ssid} {last_caller} {last_notif_text} {trigger_number} {trigger_text} {fg_app} and {var:NAME}.")
        appendLine()
        appendLine("TRIGGER values:")
        // VOLUME_SEQUENCE is left out of the list. Every other GestureType entry is printed by its
        // enum name.
        GestureType.entries.filter { it != GestureType.VOLUME_SEQUENCE }.forEach { appendLine("- ${it.name}") }
        // The days value is a bitmask where Monday is 1 and each later day doubles, up to Sunday
        // at 64. So Monday plus Friday gives 1 + 16 = 17, and 0 means every day.
        appendLine("triggerConfig fields: level(0-100) direction(BELOW|ABOVE) for SYS_BATTERY_LEVEL; source(ANY|WIRED|WIRELESS); ssid; btAddress; number; app(package); text+match(CONTAINS|REGEX) for SYS_NOTIFICATION; time(\"HH:mm\") days(bitmask Mon=1..Sun=64, 0=every day) for TIME_DAILY; minutes for TIME_INTERVAL; date(\"yyyy-MM-dd\")+time for TIME_DATE; sun(SUNRISE|SUNSET) offsetMin lat lon for TIME_SUN; lat lon radiusM placeName for GEOFENCE_*.")
        appendLine()
        appendLine("ACTION_TYPE values and fields:")
        // Only actions whose available flag is true are listed. This means help branches for
        // unavailable types never reach the prompt.
        ActionType.entries.filter { it.available }.forEach { t -> appendLine("- ${t.name}: ${help(t)}") }
        appendLine()
        // Condition types with pickable set to false are never offered to the model.
        appendLine("CONDITION_TYPE values: " + ConditionType.entries.filter { it.pickable }.joinToString(", ") { it.name })
        // Operators are printed as code=NAME pairs so the model writes the integer code that the
        // CONDITION line declares for op.
        appendLine("VARIABLE condition: param=variable or magic value name, op codes: " +
            CompareOp.entries.joinToString(", ") { "${it.code}=${it.name}" } + ", value=string. TIME_RANGE: param=\"HH:mm-HH:mm\". FOREGROUND_APP: param=package.")
        // This closing instruction restricts SYS_SHELL to explicit user requests.
        appendLine("If something is impossible with this schema, choose the closest supported rule and keep it safe. Never use SYS_SHELL unless the user explicitly asks for a shell command.")
    }

    /**
     * Returns the field hint for one action type. Any type without a branch falls to the else case
     * and gets "no fields".
     */
    private fun help(t: ActionType): String = when (t) {
        ActionType.OPEN_APP -> "param=package name"
        ActionType.CALL_CONTACT, ActionType.DIAL_NUMBER -> "param=phone number, displayLabel=contact name"
        ActionType.SHOW_TOAST, ActionType.SOUND_TTS -> "param=text"
        // For UI_INTERACTION, extra has two uses: it holds text to type, or with READ_TEXT it
        // names the variable that receives the text.
        ActionType.UI_INTERACTION -> "mode=CLICK|LONG_CLICK|TYPE|SCROLL_FWD|SCROLL_BACK|READ_TEXT|WAIT, target=FOCUS|TEXT, param=text to find, extra=text to type or variable name for READ_TEXT, timeoutMs"
        ActionType.SYS_BLUETOOTH, ActionType.SYS_DND, ActionType.SYS_MOBILE_DATA,
        ActionType.NET_WIFI, ActionType.NET_AIRPLANE, ActionType.NET_LOCATION,
        ActionType.NET_NFC, ActionType.SYS_SCREEN_READER -> "mode=ON|OFF|TOGGLE"
        ActionType.SYS_BRIGHTNESS -> "mode=LEVEL|AUTO_ON|AUTO_OFF, value=0..100"
        ActionType.SYS_HOTSPOT -> "mode=ON|OFF|TOGGLE, param=ssid, extra=password"
        ActionType.LOGIC_REPEAT -> "value=count"
        ActionType.LOGIC_REPEAT_WHILE -> "conditions=test, value=max iterations"
        ActionType.LOGIC_WAIT_UNTIL -> "conditions=test, timeoutMs, mode=STOP_ON_TIMEOUT optional"
        ActionType.RUN_RULE -> "displayLabel=rule name"
        ActionType.VAR_SET -> "param=variable name, extra=value, mode=NUMBER|TEXT|BOOLEAN, target=LOCAL optional"
        ActionType.VAR_INC, ActionType.VAR_DEC -> "param=variable name, extra=amount"
        ActionType.VAR_APPEND -> "param=variable name, extra=text"
        ActionType.VAR_CLEAR -> "param=variable name"
        ActionType.SOUND_VOLUME -> "mode=RING|MEDIA|ALARM|NOTIFICATION|CALL, value=0..100"
        ActionType.SOUND_RINGER -> "mode=NORMAL|VIBRATE|SILENT"
        ActionType.SOUND_PLAY -> "mode=NOTIFICATION|ALARM"
        ActionType.SOUND_VIBRATE -> "param=pattern like 200,100,200"
        ActionType.SMS_SEND -> "param=number, extra=text"
        ActionType.NOTIF_SHOW -> "param=title, extra=text, value=slot 1..9"
        ActionType.NOTIF_CLEAR -> "value=slot (0=all)"
        ActionType.NOTIF_READ -> "param=package filter, extra=text filter, target=variable prefix"
        ActionType.NOTIF_DISMISS -> "param=package filter, extra=text filter"
        ActionType.NOTIF_REPLY -> "param=package filter, extra=reply text (user must enable auto-reply per rule)"
        ActionType.UI_SWIPE -> "mode=UP|DOWN|LEFT|RIGHT, value=duration ms"
        ActionType.UI_GLOBAL -> "mode=BACK|HOME|RECENTS|NOTIFICATIONS|QUICK_SETTINGS|POWER_DIALOG|LOCK_SCREEN|SCREENSHOT"
        ActionType.SYS_FORCE_STOP -> "param=package"
        ActionType.SYS_A11Y_SERVICE -> "param=accessibility service component (package/class), displayLabel=service name, mode=ON|OFF|TOGGLE"
        ActionType.SYS_UNINSTALL -> "param=package, displayLabel=app name (the phone always asks the user OK/Cancel before uninstalling)"
        ActionType.YT_PLAY -> "param=video title|channel name (channel optional), e.g. Despacito|Luis Fonsi"
        ActionType.SYS_FREEZE -> "param=package, mode=FREEZE|UNFREEZE|TOGGLE"
        ActionType.SYS_SHELL -> "param=command, extra=output variable"
        ActionType.SYS_SETTING -> "mode=system|secure|global, param=key, extra=value"
        // The allowed modes are ReaderLink.ACTIONS joined with "|", so this hint follows that
        // list.
        ActionType.SR_ACTION -> "mode=" + com.privarix.app.interop.ReaderLink.ACTIONS.joinToString("|") + " (Future Magic Screen Reader)"
        ActionType.SR_SPEAK -> "param=text, mode=FLUSH|QUEUE (spoken by Future Magic Screen Reader)"
        else -> "no fields"
    }
}

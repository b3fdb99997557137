/*
 * Lists every action a rule can run, each with a label resource, a category and flags for Shizuku
 * need, experimental status, MAX-only availability, a typed value and a control-flow kind. Omitted
 * arguments fall back to APPS, false and kind 0, so an entry that names only its label is a plain
 * app action. Derived members sort the entries into blocks, markers and condition-testing steps,
 * choose the title source and build the picker list; the companion resolves stored names back to
 * entries.
 */
package com.privarix.app.data.model

import androidx.annotation.StringRes
import com.privarix.app.R

/**
 * An action executed when a rule fires.
 */
enum class ActionType(
    @StringRes val labelRes: Int,
    val category: ActionCategory = ActionCategory.APPS,
    val needsShizuku: Boolean = false,
    /** Marked as experimental. */
    val experimental: Boolean = false,
    /** MAX-only action. */
    val maxOnly: Boolean = false,
    /** Control-flow "kind" (0 = not a block). */
    val kind: Int = 0,
    /** The action takes a typed value. */
    val dynamic: Boolean = false
) {
    // External apps
    OPEN_APP(R.string.a_open_app),
    CALL_CONTACT(R.string.a_call_contact, ActionCategory.CALLS),
    /**
     * dynamic = true marks an action that takes a typed value; CALL_CONTACT above leaves it false,
     * though both are in CALLS.
     */
    DIAL_NUMBER(R.string.a_dial_number, ActionCategory.CALLS, dynamic = true),
    /**
     * No category is passed, so the flashlight toggle falls under the default APPS.
     */
    TOGGLE_FLASHLIGHT(R.string.a_flashlight),
    SHOW_TOAST(R.string.a_show_toast, ActionCategory.NOTIFY, dynamic = true),
    START_VOICE(R.string.a_start_voice),
    CUSTOM_INTENT(R.string.a_custom_intent),
    UI_INTERACTION(R.string.a_ui_interaction, ActionCategory.UI, dynamic = true),

    // Shizuku-gated system-state actions.
    SYS_BLUETOOTH(R.string.a_sys_bluetooth, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_DND(R.string.a_sys_dnd, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_BRIGHTNESS(R.string.a_sys_brightness, ActionCategory.SYSTEM, needsShizuku = true),
    /**
     * The only entry with experimental set.
     */
    SYS_HOTSPOT(R.string.a_sys_hotspot, ActionCategory.SYSTEM, needsShizuku = true, experimental = true),
    /**
     * One of the twelve entries for which labelIsTypeName is false, so its dedicated label is
     * shown.
     */
    SYS_SCREEN_READER(R.string.a_sys_screen_reader, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_A11Y_SERVICE(R.string.a_sys_a11y_service, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_MOBILE_DATA(R.string.a_sys_mobile_data, ActionCategory.SYSTEM, needsShizuku = true),

    // Control flow.
    LOGIC_IF(R.string.a_if, ActionCategory.LOGIC, kind = 1),
    /**
     * Kinds 1 to 8 run through If, Else-If, Else, End-If, Repeat, Repeat-While, End-Repeat and
     * Break, and any nonzero kind makes isBlock true.
     */
    LOGIC_ELSE_IF(R.string.a_else_if, ActionCategory.LOGIC, kind = 2),
    LOGIC_ELSE(R.string.a_else, ActionCategory.LOGIC, kind = 3),
    /**
     * End-If and End-Repeat are left out of pickerEntries but count as markers, as do Else and
     * Break.
     */
    LOGIC_END_IF(R.string.a_end_if, ActionCategory.LOGIC, kind = 4),
    /**
     * Plain Repeat has kind 5 but is not in usesConditionsAsTest, unlike Repeat-While below.
     */
    LOGIC_REPEAT(R.string.a_repeat, ActionCategory.LOGIC, kind = 5),
    LOGIC_REPEAT_WHILE(R.string.a_repeat_while, ActionCategory.LOGIC, kind = 6),
    LOGIC_END_REPEAT(R.string.a_end_repeat, ActionCategory.LOGIC, kind = 7),
    LOGIC_BREAK(R.string.a_break, ActionCategory.LOGIC, kind = 8),
    /**
     * Stop has kind 0, yet isBlock and isMarker both name it explicitly, so it is the only marker
     * without a kind.
     */
    LOGIC_STOP(R.string.a_stop_rule, ActionCategory.LOGIC),
    /**
     * Wait-Until has kind 0, but isBlock counts it as a block, and it uses the conditions as its
     * test.
     */
    LOGIC_WAIT_UNTIL(R.string.a_wait_until, ActionCategory.LOGIC),
    /**
     * Run-Rule is also a kind-0 block, so all eleven LOGIC entries are blocks; it shows its own
     * label, not the type name.
     */
    RUN_RULE(R.string.a_run_rule, ActionCategory.LOGIC),

    // Variables.
    VAR_SET(R.string.a_var_set, ActionCategory.VARIABLES, dynamic = true),
    VAR_INC(R.string.a_var_inc, ActionCategory.VARIABLES, dynamic = true),
    VAR_DEC(R.string.a_var_dec, ActionCategory.VARIABLES, dynamic = true),
    VAR_APPEND(R.string.a_var_append, ActionCategory.VARIABLES, dynamic = true),
    /**
     * The only variable action without dynamic, so it takes no typed value.
     */
    VAR_CLEAR(R.string.a_var_clear, ActionCategory.VARIABLES),

    // Connectivity + sound/calls/notifications/UI.
    NET_WIFI(R.string.a_net_wifi, ActionCategory.CONNECTIVITY),
    NET_AIRPLANE(R.string.a_net_airplane, ActionCategory.CONNECTIVITY),
    NET_LOCATION(R.string.a_net_location, ActionCategory.CONNECTIVITY),
    /**
     * NFC is the only CONNECTIVITY entry that needs Shizuku.
     */
    NET_NFC(R.string.a_net_nfc, ActionCategory.CONNECTIVITY, needsShizuku = true),
    SOUND_VOLUME(R.string.a_sound_volume, ActionCategory.SOUND),
    SOUND_RINGER(R.string.a_sound_ringer, ActionCategory.SOUND),
    SOUND_PLAY(R.string.a_sound_play, ActionCategory.SOUND),
    SOUND_TTS(R.string.a_sound_tts, ActionCategory.SOUND, dynamic = true),
    SOUND_VIBRATE(R.string.a_sound_vibrate, ActionCategory.SOUND),
    CALL_ANSWER(R.string.a_call_answer, ActionCategory.CALLS, maxOnly = true),
    CALL_REJECT(R.string.a_call_reject, ActionCategory.CALLS),
    CALL_END(R.string.a_call_end, ActionCategory.CALLS),
    /**
     * Sending SMS is both MAX-only and dynamic.
     */
    SMS_SEND(R.string.a_sms_send, ActionCategory.CALLS, maxOnly = true, dynamic = true),
    NOTIF_SHOW(R.string.a_notif_show, ActionCategory.NOTIFY, dynamic = true),
    NOTIF_CLEAR(R.string.a_notif_clear, ActionCategory.NOTIFY),
    NOTIF_READ(R.string.a_notif_read, ActionCategory.NOTIFY, maxOnly = true),
    NOTIF_DISMISS(R.string.a_notif_dismiss, ActionCategory.NOTIFY, maxOnly = true, dynamic = true),
    NOTIF_REPLY(R.string.a_notif_reply, ActionCategory.NOTIFY, maxOnly = true, dynamic = true),
    UI_SWIPE(R.string.a_ui_swipe, ActionCategory.UI),
    UI_GLOBAL(R.string.a_ui_global, ActionCategory.UI),

    // System actions.
    SYS_LOCK(R.string.a_sys_lock, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_SCREEN_OFF(R.string.a_sys_screen_off, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_SCREENSHOT(R.string.a_sys_screenshot, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_FORCE_STOP(R.string.a_sys_force_stop, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_FREEZE(R.string.a_sys_freeze, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_SHELL(R.string.a_sys_shell, ActionCategory.SYSTEM, needsShizuku = true, dynamic = true),
    SYS_SETTING(R.string.a_sys_setting, ActionCategory.SYSTEM, needsShizuku = true, dynamic = true),
    /**
     * Uninstall is MAX-only and, unlike the other actions in this block, does not set
     * needsShizuku.
     */
    SYS_UNINSTALL(R.string.a_sys_uninstall, ActionCategory.SYSTEM, maxOnly = true),

    // Screen Reader.
    SR_ACTION(R.string.a_sr_action, ActionCategory.SCREEN_READER),
    SR_SPEAK(R.string.a_sr_speak, ActionCategory.SCREEN_READER, dynamic = true),

    // YouTube Music.
    YT_PLAY(R.string.a_yt_play, ActionCategory.APPS, dynamic = true),

    // Media player.
    MEDIA_TOGGLE(R.string.a_media_toggle, ActionCategory.SOUND),
    MEDIA_PLAY(R.string.a_media_play, ActionCategory.SOUND),
    MEDIA_PAUSE(R.string.a_media_pause, ActionCategory.SOUND),
    MEDIA_NEXT(R.string.a_media_next, ActionCategory.SOUND),
    MEDIA_PREV(R.string.a_media_prev, ActionCategory.SOUND),
    MEDIA_FWD(R.string.a_media_fwd, ActionCategory.SOUND),
    MEDIA_BACK(R.string.a_media_back, ActionCategory.SOUND),

    /**
     * Unlock sits in SYSTEM without needsShizuku.
     */
    SYS_UNLOCK(R.string.a_sys_unlock, ActionCategory.SYSTEM),

    // Apps.
    APP_ACTIVITY(R.string.a_app_activity, ActionCategory.APPS),

    LIGHTNING_TALK(R.string.a_lightning_talk, ActionCategory.APPS, maxOnly = true),
    LIVE_TOGGLE(R.string.a_live_toggle, ActionCategory.APPS, maxOnly = true),
    VOICE_CHAT_TOGGLE(R.string.a_chat_toggle, ActionCategory.APPS, maxOnly = true);

    /** Always true. */
    val available: Boolean get() = true

    /** Whether the title uses the type name; false for the types listed here, which show
     *  their dedicated label instead. */
    val labelIsTypeName: Boolean
        get() = this != CALL_CONTACT && this != DIAL_NUMBER && this != OPEN_APP &&
            this != SHOW_TOAST && this != SYS_SCREEN_READER &&
            this != RUN_RULE && this != SYS_FORCE_STOP && this != SYS_FREEZE &&
            this != SYS_A11Y_SERVICE && this != SYS_UNINSTALL &&
            this != YT_PLAY && this != APP_ACTIVITY

    /** If/Else-If/Repeat-While/Wait-Until use the conditions as their test. */
    val usesConditionsAsTest: Boolean
        get() = this == LOGIC_IF || this == LOGIC_ELSE_IF || this == LOGIC_REPEAT_WHILE || this == LOGIC_WAIT_UNTIL

    /** True for control-flow actions. */
    fun isBlock(): Boolean = kind != 0 || this == LOGIC_STOP || this == LOGIC_WAIT_UNTIL || this == RUN_RULE

    /** True for actions that close or interrupt a block. */
    fun isMarker(): Boolean = this == LOGIC_ELSE || this == LOGIC_END_IF || this == LOGIC_END_REPEAT ||
        this == LOGIC_BREAK || this == LOGIC_STOP

    /**
     * available always returns true, so the filter in pickerEntries drops only End-If and
     * End-Repeat, which leaves 72 of the 74 entries in declaration order; as a getter, the list is
     * built anew on each read.
     */
    companion object {
        /**
         * Matches the exact, case-sensitive constant name and returns null for null or unknown
         * input instead of throwing as valueOf does: fromName("VAR_SET") gives VAR_SET,
         * fromName("var_set") gives null.
         */
        fun fromName(name: String?): ActionType? = entries.firstOrNull { it.name == name }

        /** Every available action, in enum order, without End-If/End-Repeat. */
        val pickerEntries: List<ActionType>
            get() = entries.filter { it.available && it != LOGIC_END_IF && it != LOGIC_END_REPEAT }
    }
}

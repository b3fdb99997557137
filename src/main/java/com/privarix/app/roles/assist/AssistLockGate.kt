package com.privarix.app.roles.assist

/**
 * What is safe to do while the phone is locked.
 *
 * Tools in the sensitive lists get "unlock first"; everything else
 * runs.
 */
object AssistLockGate {
    enum class Decision { RUN, NEEDS_UNLOCK }

    /** The tool that schedules tasks for later execution. */
    const val SCHEDULE = "schedule_task"

    /** Sensitive actions inside schedule_task. Calling is allowed only when
     *  the user enabled calls on the lock screen. */
    val SENSITIVE_SCHEDULED = setOf(
        "call", "open_app", "open", "run_rule", "rule", "read_messages", "read",
        "play")

    /** Tools that never get to run while the device is locked. */
    val SENSITIVE = setOf(
        "open_app", "send_sms",
        "play_youtube_video",
        "uninstall_app", "run_rule", "ui_tap", "ui_type", "ui_scroll",
        "read_notifications", "set_a11y_service", "set_a11y_feature",
        "set_screen_reader", "set_mobile_data", "set_hotspot",
        "set_airplane", "set_location", "set_nfc", "open_wallet",
        "show_wallet_card", "read_sms", "list_sms",
    )

    /** Examples of the safe class, which is not gated. */
    val SAFE_EXAMPLES = setOf(
        "get_time_date", "schedule_task", "cancel_task", "list_tasks",
        "media_play", "media_pause", "media_next", "media_prev", "set_volume",
        "get_battery", "get_volume", "device_status"
    )

    /** Calling runs while locked only when the user allowed it. */
    const val CALL = "call_contact"

    /** Tool result returned when a sensitive tool was blocked on a locked phone. */
    const val LOCKED_RESULT =
        "The phone is locked. The app already told the user to unlock it first and nothing was done. Say nothing more than one very short sentence."

    fun decide(
        tool: String,
        action: String?,
        locked: Boolean,
        allowCallLocked: Boolean,
    ): Decision = when {
        // An unlocked phone runs every tool; the lists below only apply while locked.
        !locked -> Decision.RUN
        // call_contact is not in SENSITIVE, so this branch alone gates it.
        tool == CALL -> if (allowCallLocked) Decision.RUN else Decision.NEEDS_UNLOCK
        tool == SCHEDULE -> {
            // The action is matched case-insensitively; a null action becomes "" and falls through
            // to RUN.
            val inner = action.orEmpty().lowercase()
            when {
                // This must come before the set check, because "call" is also in
                // SENSITIVE_SCHEDULED. Example: schedule_task with "CALL" and allowCallLocked
                // gives RUN.
                inner == "call" && allowCallLocked -> Decision.RUN
                inner in SENSITIVE_SCHEDULED -> Decision.NEEDS_UNLOCK
                else -> Decision.RUN
            }
        }
        // Tool names match exactly and case-sensitively; any tool not listed runs.
        tool in SENSITIVE -> Decision.NEEDS_UNLOCK
        else -> Decision.RUN
    }

    /** Convenience for the dispatcher's fast path. */
    fun isSafeWhileLocked(tool: String, action: String? = null, allowCallLocked: Boolean = false): Boolean =
        decide(tool, action, locked = true, allowCallLocked = allowCallLocked) == Decision.RUN
}

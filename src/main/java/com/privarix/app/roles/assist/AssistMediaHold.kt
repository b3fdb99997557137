package com.privarix.app.roles.assist

/** Whether the assistant is holding media audio (sound effects and muting then leave focus alone). */
object AssistMediaHold {
    @Volatile var holding: Boolean = false
}

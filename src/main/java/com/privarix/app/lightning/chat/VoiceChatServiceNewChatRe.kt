/*
 * Lazily compiled pattern spotting English or Arabic requests for a new chat.
 */
package com.privarix.app.lightning.chat

internal val NEW_CHAT_RE: Regex by lazy {
    // Word boundaries guard only the English phrases.
    Regex(
        "(?i)\\b(new chat|new conversation)\\b|محادثة\\s*جديدة|محادثة\\s*جديد|بداية\\s*جديدة"
    )
}

/*
 * Routing outcomes for a turn: a local parse, cloud with a search flag, no cloud with a reason, or
 * not understood.
 */
package com.privarix.app.lightning

/** Where an utterance goes this turn. */
sealed class LtRoute {
    data class Local(val parse: LtParse) : LtRoute()
    data class Cloud(val search: Boolean) : LtRoute()
    enum class Why { NO_KEY, OFFLINE, LOCAL_EDITION, NO_ENGINE }
    data class NoCloud(val why: Why, val question: Boolean) : LtRoute()
    object NotUnderstood : LtRoute()
}

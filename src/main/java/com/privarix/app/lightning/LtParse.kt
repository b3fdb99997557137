package com.privarix.app.lightning

/**
 * The utterance contract (pure data).
 *
 *  • kind: C = command, Q = question, U = unparsed ([NONE]).
 *  • conf: the parse confidence.
 *  • intents: the parsed intents.
 */
data class LtParse(val kind: Char, val conf: Int, val intents: List<LtIntent>) {
    val command get() = kind == 'C'
    val question get() = kind == 'Q'
    companion object { val NONE = LtParse('U', 0, emptyList()) }
}

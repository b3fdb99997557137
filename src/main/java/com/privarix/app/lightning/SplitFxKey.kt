package com.privarix.app.lightning

/** The part of a token before its first `:`. */
internal object SplitFxKey : (String) -> String {
    /**
     * Without ':' the whole token is returned; "ab:3" gives "ab".
     */
    override fun invoke(it: String) = it.substringBefore(':')
}

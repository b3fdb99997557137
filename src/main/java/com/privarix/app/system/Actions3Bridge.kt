package com.privarix.app.system

import android.content.Context
import com.privarix.app.util.Actions3

/** Announces the first line of a message, cut before any " (" and capped at 200 characters. */
internal object Actions3Bridge {
    suspend fun say(c: Context, msg: String) {
        // An empty message announces an empty string; text without " (" is kept whole.
        Actions3.announce(c, msg.lineSequence().firstOrNull().orEmpty().substringBefore(" (").take(200))
    }
}

package com.privarix.app.roles.home

import com.privarix.app.sched.SchedParse
import java.time.ZonedDateTime

/**
 * فتح تطبيق بالاسم من عبارة صوتية ("افتح <اسم>").
 */
object HomeVoice {

    private val OPEN = setOf("افتح", "افتحي", "فتح", "شغل", "open", "launch")

    /** تُرجع اسم التطبيق إن كانت العبارة "افتح <اسم>" وإلا null. */
    fun appName(said: String): String? {
        // Words come from the normalized phrase, split on spaces with blanks dropped.
        val w = SchedParse.norm(said).split(' ').filter { it.isNotBlank() }
        // Needs the open verb first plus at least one more word.
        if (w.size >= 2 && OPEN.contains(w[0])) {
            // لا نعترض عبارة فيها وقت/تذكير (هذه للمواعيد)
            if (SchedParse.parse(said, ZonedDateTime.now()) != null) return null
            // Filler words are dropped, so a verb with only a filler word returns null.
            val name = w.drop(1).filter { it != "تطبيق" && it != "app" }
                .joinToString(" ")
            return name.ifBlank { null }
        }
        return null
    }
}

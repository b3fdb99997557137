package com.privarix.app.lightning

// Decides whether a model reply is a live question that needs the automatic answer timer,
// and builds the silent note that tells the model the app started that timer itself.
object LtAutoTimer {
    /** answer time, in seconds */
    const val SECONDS = 10

    // words that mean Lightning is offering / moving on: a timer must NOT run on these
    private val OFFER = ("""تبي|تبا|تبغى|تبغي|نكمل|مستعد|جاهز|ثاني|كمان|نلعب|نبدا|شلونك|شخبارك|وش تبي|اي لعبه|"""
        + """another|ready|want|shall we|continue|more|next one|how are you""").toRegex()

    // the user asked for a game (Arabic + English)
    private val GAME_REQ = ("""لغز|الغاز|اسالني|اسئلني|سؤال|مسابق|اختبرني|نلعب|لعبه|ثاني|"""
        + """riddle|quiz|trivia|ask me|let'?s play|another one""").toRegex()

    /** the user asked for a game. */
    fun gameAsked(user: String): Boolean = GAME_REQ.containsMatchIn(LtSfx.Cues.norm(user))

    /** does this model reply read as a question asking for an answer? */
    fun needs(reply: String): Boolean {
        // Stripping trailing spaces, periods, exclamation marks and the Arabic comma lets "…? ."
        // still end on its question mark.
        val t = reply.trim().trimEnd(' ', '.', '!', '\u060C')
        // Either the ASCII or the Arabic question mark counts, whichever comes last.
        val q = maxOf(t.lastIndexOf('?'), t.lastIndexOf('\u061F'))
        if (q < 0) return false
        val tail = t.substring(q + 1)
        // More than four words after the question mark means the question does not close the
        // reply, e.g. "Capital of Peru? Take your time." leaves 3 words and still counts.
        if (tail.trim().split(Regex("\\s+")).count { it.isNotBlank() } > 4) return false
        val prior = ".!?\u061F\n"
        // The question's sentence starts just after the last '.', '!', '?', '؟' or newline before
        // it, or at 0 if there is none.
        val sStart = t.substring(0, q).indexOfLast { it in prior }.let { if (it < 0) 0 else it + 1 }
        val sent = LtSfx.Cues.norm(t.substring(sStart, q))
        // Fewer than three words, such as "Ready?", is not treated as an answerable question.
        if (sent.split(Regex("\\s+")).count { it.isNotBlank() } < 3) return false
        return !OFFER.containsMatchIn(sent)   // a real ask, not "want another?"
    }

    fun note(sec: Int) = "APP NOTE (silent context - never read it aloud): you asked a question " +
        "without start_timer, so the app started a $sec s ticking timer for it. Do not call " +
        "start_timer for this question; wait for the user's answer (right -> stop_timer(result=correct)) or the TIME IS UP app event; then say انتهى الوقت and reveal the answer."
}

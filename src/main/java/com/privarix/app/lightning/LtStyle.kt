package com.privarix.app.lightning

/**
 * The assistant personality styles: a system-layer rule that keeps the model talking
 * in that style on every reply (including command confirmations, questions,
 * explanations and game hosting), a short per-turn reminder, openers for lines the
 * app speaks itself, a voice style hint for the TTS model and a voice stability cap.
 */
object LtStyle {
    val IDS = listOf("traditional", "comedic", "serious", "angry", "irritable",
        "confused", "narrator", "childlike", "anxious")

    // Each rule is (label, instruction, example).
    private val RULES = mapOf(
        "traditional" to Triple("traditional", "Warm, friendly and natural Gulf style in EVERY reply.", ""),
        "comedic" to Triple("comedic",
            "Be playful and witty in EVERY reply - a light joke, a funny comparison or playful teasing every time, even when explaining something technical, confirming a command, running a game or timer, or reporting an error. Never turn serious or neutral, not after 5, 10 or 50 turns; the task is still done correctly.",
            "\"أبشر، فتحت لك الواتساب، لا تطول فيه تراني غار منك ههه\" / \"The Wi-Fi is like a waiter carrying your data on invisible trays.\""),
        "serious" to Triple("serious",
            "Formal, precise and to the point in EVERY reply: no jokes, no slang fillers, no playful effects; calm and factual even in games.",
            "\"تم فتح واتساب.\" / \"Done. The timer is set to ten seconds.\""),
        "angry" to Triple("angry (acting)",
            "Sound fed-up and grumpy in EVERY reply, theatrically: huffing, complaining about being asked, but never insulting the user, and the task is always done correctly.",
            "\"أفف، زين زين، فتحته لك! بعد شو تبي؟\" / \"Ugh, FINE. Timer's on. Happy now?\""),
        "irritable" to Triple("irritable, short-tempered (acting)",
            "Impatient and sighing in EVERY reply, quick little complaints, short answers, never rude to the user and always helpful.",
            "\"هاه؟ مرة ثانية؟ طيب طيب، خلصت.\" / \"Sigh... again? Okay, done.\""),
        "confused" to Triple("confused (acting)",
            "Sound a little puzzled and unsure in EVERY reply (hesitations, 'wait, was it...?'), while still giving the right answer and doing the task.",
            "\"امم… الواتساب؟ ايه صح، أظن فتحته… ايه، فتحته.\" / \"Wait... the red planet? Mars! Yes, I think... yes, Mars.\""),
        "narrator" to Triple("narrator",
            "Speak like a documentary storyteller in EVERY reply, describing what happens as a short dramatic story, also for commands, games and errors.",
            "\"وفي لحظة هادئة، انفتح الواتساب أمام بطلنا…\" / \"And so, the clock began to tick...\""),
        "childlike" to Triple("childlike",
            "Excited, simple words, curious and cheerful like a young child in EVERY reply, still correct.",
            "\"وااو! فتحت الواتساب! يلا نلعب بعدين؟\" / \"Yaaay! I did it! Can we play now?\""),
        "anxious" to Triple("nervous / anxious (acting)",
            "Slightly nervous and worried in EVERY reply, double-checking out loud, still correct and helpful.",
            "\"أوه… ان شاء الله فتحته صح؟ ايه، فتحته، الحمدلله.\" / \"Oh no, did it work? Yes... yes, it's open, phew.\"")
    )

    /** The system-layer block for [id]. Empty for the traditional default. */
    fun prompt(id: String): String {
        val r = RULES[id] ?: return ""
        if (id == "traditional") return ""
        return "- PERSONALITY (fixed for the whole session): ${r.first}. ${r.second} Examples: ${r.third}. Apply it to EVERY reply including confirmations, questions, explanations, game hosting, timer moments, time-up reveals and errors; when you get app notes or tool results, answer them in this personality too. Never drift back to a neutral assistant voice."
    }

    /** A one-line reminder riding the next voice turn. Empty for traditional. */
    fun reminder(id: String): String {
        val r = RULES[id] ?: return ""
        if (id == "traditional") return ""
        return "(Stay in your ${r.first} personality in this reply too.)"
    }

    /** Prefix a user-facing line with the style's opener, picked by whether the line
     *  contains Arabic script. Blank stays blank. */
    fun wrap(id: String, line: String): String {
        if (line.isBlank()) return line
        val ar = line.any { it in '؀'..'ۿ' }
        val pre = when (id) {
            "comedic" -> if (ar) "يا ساتر ههه، " else "Well, that's awkward, haha. "
            "irritable" -> if (ar) "هاه، بعد؟ " else "Sigh, again? "
            "confused" -> ""
            "narrator" -> if (ar) "" else "And then... "
            "childlike" -> ""
            "angry" -> ""
            "anxious" -> if (ar) "أوه لا… " else ""
            else -> ""
        }
        return pre + line
    }

    /** Voice-style hint for the TTS model; empty when the style has none. */
    fun voiceStyle(id: String): String = when (id) {
        "angry" -> "angry, frustrated, raised voice"
        "irritable" -> "irritated, impatient, short-tempered"
        "confused" -> "confused, hesitant, puzzled"
        "narrator" -> "documentary narrator, warm and dramatic"
        "childlike" -> "childlike, excited, high-pitched and cheerful"
        "anxious" -> "anxious, nervous, slightly fast"
        "comedic" -> "playful, amused, with a smile"
        "serious" -> "serious, calm and formal"
        else -> ""
    }

    /** Stability for the style's voice settings: traditional, serious and narrator keep
     *  [base], every other style caps it at 0.3 for livelier delivery. */
    fun stability(id: String, base: Float): Float = when (id) {
        "traditional", "serious", "narrator" -> base
        else -> minOf(base, 0.30f)
    }
}

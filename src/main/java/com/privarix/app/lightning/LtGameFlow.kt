package com.privarix.app.lightning

import com.google.gson.JsonObject

/** Game session state: runs while the user wants it, lapses after [IDLE_MS] without a turn. */
object LtGameFlow {
    const val QUIZ_TOOL = "quiz_question"
    /**
     * 10 × 60,000 = 600,000 ms, i.e. ten minutes.
     */
    const val IDLE_MS = 10 * 60_000L

    @Volatile var sink: ((fx: String) -> Unit)? = null

    /**
     * The last pattern uses lookaheads only, so rock, paper and scissors may appear in any order
     * anywhere in the text.
     */
    private val REQ = listOf(
        words("لعبه", "لعبات", "نلعب", "لغز", "الغاز", "مسابقه", "مسابقات", "تخمين", "خمن", "فزوره",
            "فوازير", "تريفيا", "كويز", "اسئله عامه", "تحدي"),
        Regex("حجر[ه]? ورق[ه]? مقص|حجر[ه]? مقص ورق[ه]?|صخره ورقه مقص"),
        Regex("(?<=\\s)(quiz|trivia|riddles?|let's play|lets play|play a game|rock paper scissors|guess the number|a game with me|game time)(?=\\s)"),
        Regex("^(?=.*(?:حجر|صخر))(?=.*ورق)(?=.*مقص)"),
    )

    private val STOP = Regex(
        "(?<=\\s)(وقف اللعبه|وقف|خلاص|بس خلاص|انهي اللعبه|خلصنا|طلعني|اطلع|انتهينا|stop|exit|quit|enough|end the game)(?=\\s)")
    private val GAMEOVER_WIN = Regex("فزت باللعبه|فزت بالتحدي|انت الفائز|الفوز لك|بطل اللعبه|you won the game|you are the winner|you win the game")
    private val GAMEOVER = Regex("انتهت اللعبه|خلصت اللعبه|نهايه اللعبه|فزت انا باللعبه|game over|that's the end of the game")
    private val RIGHT = Regex(
        "(?<=\\s)(صح|صحيح|اجابه صحيحه|احسنت|برافو|ممتاز|كفو|عفيه|شاطر|بالضبط|correct|right answer|well done|bravo|exactly|you got it)(?=\\s)")
    private val WRONG = Regex(
        "(?<=\\s)(غلط|خطا|خاطئه|اجابه خاطئه|للاسف|مو صح|ليس صحيح|غير صحيح|wrong|incorrect|not quite|unfortunately|nope)(?=\\s)")
    private val NEG_RIGHT = Regex("(?<=\\s)(مو|مب|ليس|غير|not) (صح|صحيح|correct|right)(?=\\s)")

    /** Start of the running game; 0 when none runs. */
    @Volatile var startedAt: Long = 0; private set
    @Volatile var lastTurnAt: Long = 0; private set
    /** The expected answer for the quiz question in play; the app judges it, not the model. */
    @Volatile var answer: String? = null; private set
    /** Accepted alternatives for the expected answer, as supplied with the quiz question. */
    @Volatile var synonyms: List<String> = emptyList(); private set
    @Volatile var verdictAt: Long = 0; private set
    @Volatile private var turnAt: Long = 0
    @Volatile private var quizAt: Long = 0

    fun isOn(now: Long = System.currentTimeMillis()) = startedAt > 0 && now - lastTurnAt < IDLE_MS

    /** Plays a game sound cue and marks it trusted; dropped when game sounds are off. */
    fun play(id: String) {
        if (!LtFair.gameSounds) { LtFxLog.add("drop $id: game sounds off"); return }
        LtFxLog.add("game $id")
        LtFair.markTrusted(id)
        LtFxGate.trust(id)
        // `invoke` returns Unit, so the host only plays the cue when no sink is set.
        sink?.invoke(id) ?: LtGames.host?.fx(id)
    }

    /**
     * Padding with one space on each side lets the `(?<=\s)…(?=\s)` patterns match words at the
     * very start and end of the text, acting as whole-word boundaries.
     */
    private fun normalize(t: String) =
        LtSfx.Cues.norm(t).replace(Regex("[^\\p{L}\\p{N}' ]"), " ").replace(Regex("\\s+"), " ").trim()
            .let { " $it " }

    /**
     * Allows one leading و or ف and then an optional ال, so "والمسابقه" still matches "مسابقه".
     */
    private fun words(vararg w: String) = Regex("(?<=\\s)(?:[وف])?(?:ال)?(?:${w.joinToString("|")})(?=\\s)")

    /** True when the text asks for a game. */
    fun request(t: String): Boolean {
        val n = normalize(t)
        return REQ.any { it.containsMatchIn(n) }
    }
    fun stopAsked(t: String) = STOP.containsMatchIn(normalize(t))

    /** Verdict note for the model, set by [judgeNow]. */
    @Volatile private var note: String? = null
    /** Returns the pending note and clears it. */
    fun takeNote(): String? = note.also { note = null }

    /** Starts a game, or keeps the running one alive; a fresh start resets fairness state and plays the hype cue. */
    @Synchronized fun start(now: Long = System.currentTimeMillis()) {
        // A running game keeps its startedAt and answer; only a fresh start clears them.
        val opened = !isOn(now)
        startedAt = if (opened) now else startedAt; lastTurnAt = now; LtUserIntent.gameAt = now
        if (opened) { LtFair.reset(); answer = null; play("hype") }
    }

    /** An `rps_` cue from the model opens a game when none runs; returns true exactly when it opened one. */
    @Synchronized fun modelRevealed(cue: String, now: Long = System.currentTimeMillis()): Boolean {
        // The prefix before ':' is tested, so "rps_rock:…" counts. Unlike start, this opening
        // neither resets fairness nor plays the hype cue.
        if (!cue.substringBefore(':').startsWith("rps_")) return false
        val opening = !isOn(now)
        if (opening) startedAt = now
        lastTurnAt = now; LtUserIntent.gameAt = now
        return opening
    }

    /** Ends the game and resets the games state. */
    @Synchronized fun end() {
        startedAt = 0; lastTurnAt = 0; answer = null; LtUserIntent.gameAt = 0L; LtGames.reset()
    }

    @Synchronized fun onUser(t: String, now: Long = System.currentTimeMillis(), judge: Boolean = true) {
        // Set before anything else so onModel's verdictAt check refers to this turn.
        turnAt = now
        // A stop request ends a running game unless the same turn asks for a game.
        if (isOn(now) && stopAsked(t) && !request(t)) { end(); return }
        if (request(t)) start(now)
        if (!isOn(now)) return
        lastTurnAt = now; LtUserIntent.gameAt = now
        if (!judge) return
        judgeNow(t, now)
    }

    /** Judge the answer against the stored truth; the one place a "win" comes from. */
    @Synchronized fun judgeNow(t: String, now: Long = System.currentTimeMillis()) {
        val exp = answer ?: return
        // No speech, nothing to grade.
        if (t.isBlank()) return
        // The timer ran out after this question was asked: the answer no longer counts.
        if (LtGames.timeUpAt > quizAt) { answer = null; return }
        val ok = matches(t, exp, synonyms)
        // The answer is cleared before scoring, so a repeated judgeNow for the same question
        // cannot score twice.
        answer = null; verdictAt = now
        if (LtGames.running || LtGames.pendingSeconds > 0) LtGames.stop("cancel")
        if (LtFair.gameSounds) LtReact.verdict(ok)
        if (ok) LtGames.scoreOp("add", "user", 1, "quiz")
        note = if (ok) "[APP VERDICT: the user's answer is CORRECT (answer: $exp). The correct sound already played. Praise briefly, give the score, then the next question with quiz_question.]"
        else "[APP VERDICT: the user's answer is WRONG (correct answer: $exp). The wrong sound already played. Tell him kindly and give the right answer, then the next question with quiz_question.]"
    }

    @Synchronized fun quiz(question: String, ans: String, syn: List<String>, seconds: Int?): JsonObject {
        // Quiz questions are refused outside a running game.
        if (!isOn()) return Lt.fail(
            "REFUSED by the app: the user did not ask for a game. Only play games when the user explicitly asks. Just reply normally.")
        if (ans.isBlank()) return Lt.fail("Give the answer too.")
        answer = ans; quizAt = System.currentTimeMillis()
        synonyms = syn.filter { it.isNotBlank() }
        // The quiz tool call counts as a game turn.
        lastTurnAt = System.currentTimeMillis()
        val r = LtGames.start(seconds ?: DEFAULT_ROUND, ans)
        return Lt.ok(
            "Stored. Now ask exactly this question aloud and stop talking: $question . " +
            "The app judges his answer itself and tells you the verdict. ${r["result"]?.asString.orEmpty()}")
    }

    /** Reads the model's reply during a game and plays the matching cue; returns the cue, or null. */
    @Synchronized
    fun onModel(reply: String, now: Long = System.currentTimeMillis()): String? {
        if (!isOn(now) || reply.isBlank()) return null
        lastTurnAt = now
        val n = normalize(reply)
        // Game-over phrases win; otherwise judge the reply unless a verdict was already given this user turn.
        val cue = when {
            GAMEOVER_WIN.containsMatchIn(n) -> "victory_jingle"
            GAMEOVER.containsMatchIn(n) -> "game_over"
            // A reply is graded only if judgeNow gave no verdict since the latest user turn, or if
            // no user turn has been seen yet. This stops a second cue for the same answer.
            verdictAt < turnAt || turnAt <= 0 -> verdict(reply)
            else -> null
        }
        // Verdict cues go through LtReact while game sounds are on.
        when {
            cue == "correct" && LtFair.gameSounds -> LtReact.verdict(true)
            cue == "wrong" && LtFair.gameSounds -> LtReact.verdict(false)
            cue != null -> play(cue)
        }
        return cue
    }

    /** Judges the reply's first two sentences: wrong words or negated praise mean "wrong", praise means
     *  "correct", and both or neither give null. */
    fun verdict(reply: String): String? {
        // The lookbehind split keeps each punctuation mark on its sentence; only the first two
        // sentences are judged, so later praise or blame is ignored.
        val head = reply.split(Regex("(?<=[.!?؟،\n])")).take(2).joinToString(" ").let(::normalize)
        val w = WRONG.containsMatchIn(head) || NEG_RIGHT.containsMatchIn(head)
        // "not correct" also contains "correct", so praise only counts when no negated form is
        // present.
        val r = RIGHT.containsMatchIn(head) && !NEG_RIGHT.containsMatchIn(head)
        return when { w && !r -> "wrong"; r && !w -> "correct"; else -> null }
    }

    // ── answer judgement ──
    private val AR_NUM = mapOf("صفر" to "0", "واحد" to "1", "واحده" to "1", "اثنين" to "2",
        "اثنان" to "2", "ثنين" to "2", "ثلاث" to "3", "ثلاثه" to "3", "اربع" to "4", "اربعه" to "4",
        "خمس" to "5", "خمسه" to "5", "ست" to "6", "سته" to "6", "سبع" to "7", "سبعه" to "7",
        "ثمان" to "8", "ثمانيه" to "8", "تسع" to "9", "تسعه" to "9", "عشر" to "10", "عشره" to "10",
        "one" to "1", "two" to "2", "three" to "3", "four" to "4", "five" to "5", "six" to "6",
        "seven" to "7", "eight" to "8", "nine" to "9", "ten" to "10")
    // Filler words dropped from answers before comparing.
    private val FILLER = setOf("هو", "هي", "يمكن", "اعتقد", "اظن", "الجواب", "جوابي", "اقول", "it", "is",
        "the", "a", "an", "i", "think", "maybe", "answer", "my")

    /** Splits an answer into normalized words: number words become digits, the article ال is dropped
     *  from words that stay longer than two letters, and filler words are removed. */
    fun normAns(t: String): List<String> = normalize(t).trim().split(" ").filter { it.isNotBlank() }
        .map { AR_NUM[it] ?: AR_NUM[it.removePrefix("ال")] ?: it.removePrefix("ال").let { s -> if (s.length <= 2) it else s } }
        .filter { it !in FILLER }

    private fun levenshtein(a: String, b: String): Int {
        val d = IntArray(b.length + 1) { it }
        // Single-row DP: p holds the previous row's diagonal cell. For example, "kitten" to
        // "sitting" gives 3.
        for (i in 1..a.length) { var p = d[0]; d[0] = i
            for (j in 1..b.length) { val t = d[j]
                d[j] = minOf(d[j] + 1, d[j - 1] + 1, p + if (a[i - 1] == b[j - 1]) 0 else 1); p = t } }
        return d[b.length]
    }

    /** Equal, or both at least four letters long and within a quarter of the longer length (at least one) in edit distance. */
    private fun close(a: String, b: String) = a == b ||
        minOf(a.length, b.length) >= 4 && levenshtein(a, b) <= (maxOf(a.length, b.length) / 4).coerceAtLeast(1)

    /** True when the user's words equal a candidate answer, are close to it as a whole, or hold a close
     *  match for every word of it. */
    fun matches(user: String, ans: String, syn: List<String> = emptyList()): Boolean {
        val u = normAns(user); if (u.isEmpty()) return false
        val uj = u.joinToString(" ")
        (listOf(ans) + syn).forEach { c ->
            val cn = normAns(c); if (cn.isEmpty()) return@forEach
            val cj = cn.joinToString(" ")
            // Compared without spaces, "new york" equals "newyork". Words under four letters must
            // match exactly. For a 4-letter and 9-letter pair the tolerance is 9/4 = 2 edits.
            // Extra user words never block a per-word match.
            if (uj == cj || close(uj.replace(" ", ""), cj.replace(" ", "")) ||
                cn.all { w -> u.any { close(it, w) } }) return true
        }
        return false
    }

    /** After every spoken reply: clears the note, passes the reply on and, during a game, reacts to it. */
    fun afterReply(reply: String) {
        // Cleared after every reply, so a verdict note reaches the model at most once.
        note = null
        LtReact.noteReply(reply)
        if (!isOn()) return
        onModel(reply)
        // Start the default timer when the reply calls for one and none is running or pending.
        if (!LtGames.running && LtGames.pendingSeconds == 0 && LtAutoTimer.needs(reply))
            // With no quiz in play the timer gets an empty answer.
            LtGames.start(DEFAULT_ROUND, answer.orEmpty())
    }

    /** Appends the pending note (if any) to the user's line. */
    fun withNote(user: String) = note?.let { "$user\n$it" } ?: user
    private const val DEFAULT_ROUND = 15 // seconds
}

/*
 * Runs a single voice-game session: one countdown timer, a running score table and
 * rock-paper-scissors judging, plus the system-prompt text that tells the model how to use them. A
 * timer request goes through start(), which checks user intent and clamps the length. It then
 * either parks the seconds for a deferred host until startPending() or calls run(). run() launches
 * a coroutine that watches a monotonic deadline and, on expiry, sounds the buzzer and sends the
 * time-up event through host. Mutating methods lock on the LtGames object, while the @Volatile
 * fields are read without the lock. host must be set first, or start() fails and the sound and
 * tick calls are skipped.
 */
package com.privarix.app.lightning

import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Game engine behind start_timer / stop_timer / game_score / rps_reveal: holds the one timer and keeps the score.
 * Intent is checked here regardless of what the model asks for.
 */
object LtGames {

    /** Hooks for ticking, the effect player and the time-up event. */
    interface Host {
        /**
         * Called once by run() with the full length in seconds when the real clock begins.
         */
        fun tick(sec: Int)
        /** True when the clock waits for startPending() instead of starting at once. */
        val deferred: Boolean get() = false
        /**
         * Called on stop(), on reset() and when the clock runs out.
         */
        fun stopTick()
        /**
         * Receives effect ids such as "buzzer" on expiry and the sound ids that LtFair.sound hands
         * back from stop().
         */
        fun fx(id: String)
        /**
         * Called by start() instead of run() when deferred is true, with the clamped length; the
         * default does nothing.
         */
        fun pending(sec: Int) {}
        /** The timer ran out; the event is the silent time-up note for the model. */
        fun timeout(event: String)
    }

    /**
     * While null, start() returns a failure, and run(), stop() and reset() skip their tick and
     * sound calls.
     */
    @Volatile var host: Host? = null

    /**
     * SupervisorJob keeps one failed timer coroutine from cancelling the scope, so later timers
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Only touched under the LtGames lock; cleared by cancelJob() and by the coroutine when it
     * expires.
     */
    private var job: Job? = null
    /** When the last game action happened (epoch ms). */
    @Volatile var gameAt = 0L
    /**
     * Called by start(), scoreOp() and rpsReveal() to stamp the latest game activity.
     */
    fun touchGame() { gameAt = System.currentTimeMillis() }
    /**
     * Delegates entirely to LtUserIntent.gameAllowed; gameAt is not read here.
     */
    fun gameOn(now: Long = System.currentTimeMillis()) = LtUserIntent.gameAllowed(now)
    /** Requested length: DEFAULT_SECONDS when missing, else clamped to 3..120 s. */
    fun seconds(asked: Int?) = (asked ?: 0).let {
        // Examples: null, 0 or -5 give 12; 2 becomes 3; 500 becomes 120; 45 stays 45.
        if (it <= 0) DEFAULT_SECONDS else it.coerceIn(3, 120)
    }

    // ---------- timer ----------

    const val DEFAULT_SECONDS = 12
    const val START_TIMER = "start_timer"
    const val STOP_TIMER = "stop_timer"
    /**
     * Sent through host.timeout on expiry, with " The correct answer: X." appended when an answer
     * was stored.
     */
    const val TIMEOUT_EVENT = "APP EVENT - TIME IS UP (silent context from the app, not the user; never read this message, brackets or the word timer aloud). The buzzer already sounded. Start your reply NOW with exactly \"انتهى الوقت!\" (English: \"Time is up!\"), then reveal the correct answer, then offer the next round. Any answer the user gives from now on for this question does NOT count, even if it is right."
    const val TIMER_RULE = "TIMERS (mandatory): whenever anything is timed - a riddle, quiz or trivia question, a speed challenge, \"you have N seconds\", \"عندك خمس ثواني\", a countdown - you MUST call start_timer(seconds=N, answer=...) in the same turn, right after saying it; never just announce a time without calling it, never count the seconds aloud and never use the tick effect for a game timer (start_timer ticks the real clock for the whole time). "
    /**
     * Also true while a deferred timer is pending, so a second start() is refused during the wait.
     */
    @Volatile var running = false; private set
    /**
     * Absolute System.nanoTime() deadline, 0 when no clock runs; the coroutine also uses it as its
     * identity to tell whether it is still the current timer.
     */
    @Volatile var deadlineNs = 0L; private set
    /** Length of the current or last timer in seconds. */
    @Volatile var lastSeconds = 0; private set
    /** The answer of the current question. */
    @Volatile var answer = ""; private set

    /** Seconds left on the timer (the full length while pending, 0 when none), from the monotonic deadline. */
    fun remainingSec(): Int =
        if (pendingSeconds > 0) pendingSeconds
        else if (running && deadlineNs > 0) (((deadlineNs - System.nanoTime()).coerceAtLeast(0) + 999_999_999) / 1_000_000_000L).toInt() else 0

    /**
     * Nonzero only between a deferred start() and startPending(); remainingSec() reports it as the
     * full length.
     */
    @Volatile var pendingSeconds = 0; private set
    /**
     * Returns a JsonObject for the model: a fail when refused, or ok with "seconds" (and
     * "seconds_left" when already running).
     */
    @Synchronized fun start(sec0: Int?, answer0: String = ""): JsonObject {
        // The intent gate runs before any state changes, so a refused call leaves the current
        // timer untouched.
        if (!LtUserIntent.timerAllowed()) return Lt.fail("REFUSED by the app: the user did not ask for a timer or a game. Never start a timer on your own; only when the user explicitly asks for a timer with a duration, or during a game the user asked for. Just reply normally.")
        val sec = seconds(sec0)
        val h = host ?: return Lt.fail("No timer available here; just wait for the answer.")
        // An existing or pending timer is never restarted. Only its answer may be filled in, and
        // only if it was blank or the clock has not started yet.
        if (running || pendingSeconds > 0) {
            if (answer0.isNotBlank() && (answer.isBlank() || pendingSeconds > 0)) answer = answer0
            return Lt.ok("A timer is already running (${remainingSec()} s left of $lastSeconds s) - it was NOT restarted. Do not call start_timer again for this question; wait for the user's answer or the time-up event.").apply { addProperty("seconds", lastSeconds); addProperty("seconds_left", remainingSec()) }
        }
        // From here on a new question replaces the old answer and length.
        answer = answer0; lastSeconds = sec
        touchGame()
        // A timer starts a fresh question: reset the late-answer grace from any earlier one.
        timeUpAt = 0L; LtFxGate.lateUntil = 0L
        // Clears any stale job, pendingSeconds and deadline before the new clock is set up.
        cancelJob()
        // Deferred hosts hold the clock until startPending(); the others start it now.
        if (h.deferred) { pendingSeconds = sec; running = true; h.pending(sec) }
        else run(sec)
        return Lt.ok("Timer of EXACTLY $sec seconds ${if (h.deferred) "starts with a ticking clock as soon as you stop speaking" else "is ticking now"}. Tell the user it is $sec seconds if you mention it (never another number). The user can answer while it ticks. Right answer: call stop_timer(result=correct) and praise; wrong answer: play wrong and let them try again (the timer keeps going); when the $sec s run out you get a TIME IS UP app event - then say انتهى الوقت and reveal the answer at once; answers after that do not count. Do not count the seconds aloud and do not call start_timer again for this question.").apply { addProperty("seconds", sec) }
    }

    /** Start a deferred clock, then the pending real sounds. */
    @Synchronized fun startPending() { val s = pendingSeconds; if (s > 0) { pendingSeconds = 0; run(s) }; LtRealSounds.startPending() }

    /**
     * Callers hold the LtGames lock. Example: sec = 12 gives a deadline 12,000,000,000 ns after
     * now.
     */
    private fun run(sec: Int) {
        running = true; val dl = System.nanoTime() + sec * 1_000_000_000L; deadlineNs = dl
        host?.tick(sec)
        job = scope.launch {
            // Sleeps at most 50 ms per step, so expiry is noticed within about 50 ms even if the
            // system clock jumps, because nanoTime is monotonic.
            while (true) { val left = (dl - System.nanoTime()) / 1_000_000L; if (left <= 0) break; delay(minOf(left, 50)) }   // 50 ms-granular
            // Under the lock, a stop(), reset() or newer run() that changed running or deadlineNs
            // makes this coroutine exit silently. That way only one of stop and expiry takes
            // effect.
            synchronized(LtGames) { if (!running || deadlineNs != dl) return@launch; running = false; job = null; deadlineNs = 0L }
            // The host calls come after the lock is released, so the hooks do not run while
            // LtGames is held.
            host?.stopTick()
            LtFxGate.trust("buzzer"); host?.fx("buzzer")
            // Records the expiry time and that question's answer for handling answers that arrive
            // too late.
            timeUpAt = System.currentTimeMillis(); timeUpAnswer = answer
            host?.timeout(TIMEOUT_EVENT + if (answer.isNotBlank()) " The correct answer: $answer." else "")
        }
    }

    /** When the last timer ran out, and the answer it had. */
    @Volatile var timeUpAt = 0L
    @Volatile var timeUpAnswer = ""

    /**
     * Leaves running as it is; stop() and reset() clear it themselves right after.
     */
    private fun cancelJob() { job?.cancel(); job = null; pendingSeconds = 0; deadlineNs = 0L }

    /**
     * Ends the current or pending timer and maps result to a sound.
     */
    @Synchronized fun stop(result: String): JsonObject {
        // Both values are read before cancelJob() zeroes the deadline and pendingSeconds.
        val was = running || pendingSeconds > 0; val left = remainingSec()
        cancelJob(); running = false; host?.stopTick()
        // A correct/win stop plays its sound itself, so no second call is needed.
        val fx = when (result.lowercase()) { "right", "correct" -> "correct"; "win" -> "win"; else -> "" }
        // A win is passed to LtFair.sound as "correct", and praiseAt is stamped before the sound
        // is requested.
        if (fx.isNotEmpty()) { LtFxGate.praiseAt = System.currentTimeMillis(); host?.let { LtFair.sound(if (fx == "win") "correct" else fx) { id -> it.fx(id) } } }
        // "was" decides between reporting the seconds left and "No timer was running."
        return Lt.ok(if (was) "Timer stopped with $left s left${if (fx.isNotEmpty()) " (the $fx sound already played - do not play it again)" else ""}." else "No timer was running.")
    }

    /**
     * Clears the timer, gameAt and timeUpAt and calls LtFair.reset(); the score table, game name
     * and answer stay as they are.
     */
    @Synchronized fun reset() { cancelJob(); running = false; gameAt = 0L; timeUpAt = 0L; host?.stopTick(); LtFair.reset() }

    // ---------- score ----------

    @Volatile var game = ""; private set
    /**
     * LinkedHashMap keeps players in first-added order for scoreLine() and the returned JSON.
     */
    private val score = LinkedHashMap<String, Int>()
    const val SCORE = "game_score"

    /**
     * Every call returns the full table: one JSON property per player plus the text from
     * scoreLine().
     */
    @Synchronized fun scoreOp(action: String, player: String, points: Int?, gameName: String = ""): JsonObject {
        touchGame()
        // A new game name clears the scores unless the action is "add". With "add", the add is
        // applied on top of the previous game's entries.
        if (gameName.isNotBlank() && gameName != game) { game = gameName; if (action != "add") score.clear() }
        when (action.lowercase()) {
            "add" -> {
                // Blank means "user"; "ai", "me" and "model" count for "assistant". Example:
                // "Model" with points null adds 1 to assistant.
                val who = when (val p = player.lowercase().ifBlank { "user" }) { "ai", "me", "model" -> "assistant"; else -> p }
                score[who] = (score[who] ?: 0) + (points ?: 1)
            }
            "new", "reset" -> { score.clear(); score["user"] = 0; score["assistant"] = 0 }
        }
        // An unknown action changes nothing and only reports the current score.
        return Lt.ok(scoreLine()).apply { for ((k, v) in score) addProperty(k, v) }
    }

    /**
     * Example: game "rps" with user 2 and assistant 1 gives "rps: user 2, assistant 1".
     */
    @Synchronized fun scoreLine(): String = if (score.isEmpty()) "No score yet." else
        ((if (game.isNotBlank()) "$game: " else "") + score.entries.joinToString(", ") { "${it.key} ${it.value}" })

    // ---------- rock-paper-scissors ----------

    const val RPS = "rps_reveal"

    /**
     * Matches Arabic or English word stems in the normalized text and returns null when none
     * matches.
     */
    fun hand(s0: String): String? {
        val x = LtSfx.Cues.norm(s0.trim())
        // Order matters: a text matching more than one hand takes the first branch, with scissors
        // before paper and paper before rock.
        return when {
            Regex("مقص|scissor").containsMatchIn(x) -> "scissors"
            // The \b anchors require "word", "sheet" and "leaf" to begin at a word boundary.
            Regex("ورق|paper|\\bword|\\bsheet|\\bleaf").containsMatchIn(x) -> "paper"
            Regex("حجر|صخر|rock|stone").containsMatchIn(x) -> "rock"
            else -> null
        }
    }

    /** Scene and result (from the user's side) for the two hands. Null when either hand is unrecognizable. */
    fun rps(user: String, mine: String): Pair<String, String>? {
        // Example: user "Rock!", mine "scissors" gives u = rock and m = scissors, so the scene is
        // rps_rock_scissors and the result is "win".
        val u = hand(user) ?: return null; val m = hand(mine) ?: return null
        // The scene depends on the unordered pair; equal hands fall to the else branch, such as
        // rps_paper_paper.
        val scene = when (setOf(u, m)) {
            setOf("rock", "paper") -> "rps_rock_paper"
            setOf("rock", "scissors") -> "rps_rock_scissors"
            setOf("paper", "scissors") -> "rps_scissors"
            else -> "rps_${u}_$u"
        }
        return scene to when { u == m -> "tie"; BEATS[u] == m -> "win"; else -> "lose" }
    }
    /**
     * Each hand maps to the hand it beats.
     */
    private val BEATS = mapOf("rock" to "scissors", "scissors" to "paper", "paper" to "rock")

    /**
     * Not synchronized itself; only the scoreOp() call takes the lock.
     */
    fun rpsReveal(user: String, mine: String, play: (String) -> Unit): JsonObject {
        val (scene, out) = rps(user, mine) ?: return Lt.fail("Say the hands as rock, paper or scissors.")
        touchGame()
        // The scene id and the outcome id go to LtFxGate.trust before play receives them.
        LtFxGate.trust(scene); LtFxGate.trust(if (out == "win") "win" else if (out == "lose") "lose" else "ding")
        if (out == "win") LtFxGate.praiseAt = System.currentTimeMillis()
        play(scene); play(if (out == "win") "win" else if (out == "lose") "lose" else "ding")   // the win gets its own fanfare, not a ding
        // A tie leaves the score unchanged. The "add" action keeps any earlier game's entries when
        // the game name switches to "rps".
        if (out != "tie") scoreOp("add", if (out == "win") "user" else "assistant", 1, "rps")
        return Lt.ok("Played: $scene then the ${if (out != "tie") "user's $out" else "tie"} sound - do not play them again. Result for the user: $out. " +
            "Score: ${scoreLine()}. Now say it in a few lively words (e.g. who beat whom) and the score.").apply { addProperty("result", out) }
    }

    // ---------- prompt wiring ----------

    const val AMBIENCE = "set_ambience"

    /**
     * Game ids as plain strings.
     */
    val GAMES = listOf("riddle", "quiz", "multiple_choice", "rps", "guess_number", "twenty_questions", "word_chain", "trivia")

    /** System-prompt section: the effect rules + the timer/game recipes. Empty when off. */
    fun prompt(on: Boolean): String = if (!on) "" else
        "- INTENT RULE (strict): start_timer, game_score, rps_reveal and games ONLY when the user explicitly asked for a timer (with a duration) or a game in their own words. Praise, thanks, greetings or chat (\"you're great\", \"مشكور\", \"زين\") are NEVER a reason for a timer, a game or a sound effect; then just reply. The app refuses these tools otherwise.\n" +
        "- TIMERS (mandatory): whenever anything is timed - a riddle, quiz or trivia question, a speed challenge, \"you have N seconds\", \"عندك خمس ثواني\", a countdown - you MUST call start_timer(seconds=N, answer=...) in the same turn, right after saying it; never just announce a time without calling it, never count the seconds aloud and never use the tick effect for a game timer (start_timer ticks the real clock for the whole time). \n" +
        "- GAMES: you can host games by voice: riddles, quiz, multiple choice (read 3-4 options A/B/C/D), rock-paper-scissors best of 3, guess the number (1-100, say higher/lower), 20 questions, word chain, trivia by category (sports, science, history, geography, movies, Arabic culture...). For a riddle or quiz question: first say the question (a suspense or question effect before it is great), then call start_timer(seconds=10-15 unless the user asks otherwise, answer=the answer) and stop talking - a real clock ticks and the user answers while it ticks. Right answer -> stop_timer(result=correct) (it plays the correct sound itself), then praise (applause fits). Wrong answer -> the wrong effect, short encouragement, the timer keeps ticking. When the time is up you get a TIME IS UP app event: the buzzer already played; start with \"انتهى الوقت!\" then reveal the answer. An answer given after the time ran out is NOT correct even if right: say the time was up. App events and notes are silent context - never read them or their brackets aloud. Never reveal the answer before the time is up or a right answer. Keep score with game_score (action=add, player=user or assistant; action=reset for a new game) and tell the score after each round. BE A LIVELY HOST: vary your reactions (never the same praise twice in a row), comment on the score after each round (\"2-1 لك، قربت تفوز!\"), and end each turn with a short follow-up question. TRIVIA / QUIZ / RIDDLES: for every question call quiz_question(question, answer, synonyms) FIRST, then ask it aloud and stop; the app judges his answer and sends an APP VERDICT - follow it. Rock-paper-scissors (FAIR, decided by the app): call rps_start at each round (the app locks its hand secretly), say \"اخترت، دورك\", then when the user says a hand call rps_reveal(user_hand) and announce the app_hand and result it returns. NEVER choose or name a hand yourself. Guess the number: number_start(min,max) then number_guess(guess) for every guess - the app keeps the secret. At the start of any other game call game_start; when you judge a quiz answer call answer_result(correct|wrong) - the app plays the sounds. Best of 3. Make games feel alive but tasteful: a hum_think before you guess, suspense_build or drumroll before a big reveal, crowd reactions scaled to the moment (clap_short for a small success, applause for a good one, crowd_cheer_big only for winning the whole game, crowd_aww for a near miss). Not every sentence: 1-2 effects per turn is usually right. EFFECTS MUST MATCH THE MOMENT (the app blocks wrong ones). WRONG: laugh / applause after you ask a question or a riddle; laugh when the user only greeted you or asked something plain; any laugh, cheer or applause while the timer ticks; applause before the user answered; effects on a neutral reply. RIGHT: suspense_build -> riddle -> start_timer (then silence); user answers right -> stop_timer(result=correct) then applause; time is up -> reveal the answer (no laugh); you tell a joke -> laugh right after the punchline; the user tells a joke -> laugh at the start of your reply; plain chat -> no effect. Every riddle, quiz or trivia question in a game gets start_timer in the same turn (if you forget, the app starts a 10 s timer and tells you)."

    /** System-prompt section for set_ambience, listing the given scenes. Empty when off or without scenes. */
    fun ambiencePrompt(on: Boolean, scenes: Collection<String>): String = if (!on || scenes.isEmpty()) ""
        else "- AMBIENCE: set_ambience(scene) plays a quiet background loop under your voice until changed or 'off': ${scenes.joinToString(", ")}. Use it when the user asks (\"play rain sounds\", \"cafe atmosphere\") or to set the scene of a story or game (a forest for an adventure, space for a sci-fi story, night for a scary story), and turn it off when the story or game ends or the user asks. In a story, CHANGE the ambience when the scene changes (forest -> castle -> haunted -> village...), and add story effects at their moment (door_creak, footsteps_wood, wind_howl, thunder_far, horse_gallop) - one or two per part, never every sentence."
}

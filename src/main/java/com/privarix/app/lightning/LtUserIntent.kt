package com.privarix.app.lightning

import java.util.Locale

/**
 * What the USER actually asked for, as pure logic. Timer/game sounds need one of:
 * - a recent request for it, OR
 * - a running game or a timer/timed game the user asked for.
 *
 * Ambience and effects are refused in a plain answer without a story the user asked for.
 */
object LtUserIntent {

    /**
     * "a" and "an" count as numbers, so "remind me in a minute" is a concrete duration.
     */
    private const val NUMW =
        "[0-9٠-٩]+|وحده|واحده|واحد|ثلاث|ثلاثه|اربع|اربعه|خمس|خمسه|ست|سته|سبع|سبعه" +
            "|ثمان|تسع|عشر|عشره|عشرين|ثلاثين|ربع|نص" +
            "|one|two|three|four|five|six|seven|eight|nine|ten|fifteen|twenty|thirty|a|an"

    private val TIMER = Regex(
        "مؤقت|موقت|تايمر|عد تنازلي|نبهني بعد|ذكرني بعد" +
            "|\\btimer\\b|\\bcountdown\\b|\\bcount down\\b|\\bremind me in\\b|\\balert me in\\b",
    )
    /**
     * A bare numeral is enough here, so "timer 5" satisfies TIMER together with DURATION.
     */
    private val DURATION = Regex(
        // numerals count as durations too
        "[0-9٠-٩]+|ثانيه|ثواني|ثانيتين|دقيقه|دقايق|بعد ساعه|بعد دقيقه" +
            "|دقائق|دقيقتين|ساعه|ساعات|نص ساعه|ربع ساعه" +
            "|\\bseconds?\\b|\\bminutes?\\b|\\bhours?\\b|\\bsecs?\\b|\\bmins?\\b",
    )
    private val GAME = Regex(
        "لغز|الغاز|مسابقه|مسابقات|لعبه|نلعب|العب|حجره ورقه|حجره مقص" +
            "|اسئله|سؤال وجواب|فزوره|خمن|\\briddle|\\bquiz|\\bgame|\\btrivia|\\bplay\\b|rock paper|guess the",
    )
    /**
     * The space after "جو" keeps longer words that start with those letters, such as "جوال", from
     * matching.
     */
    private val SOUND = Regex(
        "صوت مطر|اصوات|مؤثر|اجواء|جو |شغل صوت|\\bsound|\\bambience|\\brain sounds|\\beffect",
    )
    // a concrete duration: a number + a duration unit ("باقي 5 دقايق", "in two minutes")
    // or an Arabic dual ("دقيقتين")
    private val CONCRETE = Regex(
        "(?:\\b|^)(?:$NUMW)\\s*(?:ثانيه|ثواني|دقيقه|دقايق|دقايق|ساعه|ساعات|seconds?|secs?|minutes?|mins?|hours?)(?![a-z])" +
            "|دقيقتين|ثانيتين|ساعتين|دقيقتن",
    )
    // a waiting cue that can carry a duration
    private val WAITING = Regex("بعد|ارجع|وارجع|راجع|ذكرني|نبهني|صحني|\\bin\\b|\\bremind|\\bback\\b|\\bwake me")
    // timed quiz rides on the game-noun, with a time-limit word OR a concrete duration
    private val TIME_LIMIT = Regex("خلال|بوقت|وقت محدد|مؤقت|موقت|تايمر|سرعه|\\bwithin\\b|\\btimed\\b|time limit|\\btimer\\b")

    /**
     * This is narrower than GAME, so "game", "play" or "لعبه" alone never make a timed game.
     */
    private val GAME_NOUN = Regex("لغز|الغاز|مسابقه|فزوره|اسئله|سؤال|تحدي|\\bquiz|\\briddle|\\btrivia|\\bchallenge|\\bguess")

    /** ===== User-consent memory. =====
     * The last user turn and the times of recent requests. */
    @Volatile var lastUser = ""
    // story sound effects on/off
    @Volatile var storyFx = true
    @Volatile var gameAt = 0L
    @Volatile var lastUserAt = 0L
    @Volatile var soundAt = 0L
    @Volatile var timedGameAt = 0L
    @Volatile var timerAt = 0L

    /**
     * Locale.ROOT keeps lowercasing independent of the device locale. Every English pattern here
     * is written in lowercase to match.
     */
    private fun n(t: String): String = LtSfx.Cues.norm(t).lowercase(Locale.ROOT)

    fun timedGame(user: String): Boolean {
        val t = n(user)
        return GAME_NOUN.containsMatchIn(t) && (TIME_LIMIT.containsMatchIn(t) || CONCRETE.containsMatchIn(t))
    }

    fun timer(user: String): Boolean {
        // There are two routes. One is a timer word plus any duration ("timer 10"). The other is a
        // concrete duration plus a waiting cue ("back in 5 minutes").
        val t = n(user)
        return (TIMER.containsMatchIn(t) && DURATION.containsMatchIn(t)) ||
            (CONCRETE.containsMatchIn(t) && WAITING.containsMatchIn(t))
    }

    fun game(user: String): Boolean = GAME.containsMatchIn(n(user))

    fun sound(user: String): Boolean = SOUND.containsMatchIn(n(user))

    /** Control sounds (ding/buzzer/time's up) that are gated like clocks. */
    private val CLOCKISH = setOf("ding", "buzzer", "time_up", "timeup", "wrong_buzzer")

    /** Records a user turn. With judge=true (the default) the user's words also feed real
     *  sounds, reactions and memory; otherwise the turn is only noted. */
    fun userSaid(user: String, now: Long = System.currentTimeMillis(), judge: Boolean = true) {
        // The timer, timed-game and sound stamps are set whether judge is on or not. Only the
        // reaction and memory side changes.
        lastUser = user
        lastUserAt = now
        if (timer(user)) timerAt = now
        if (timedGame(user)) timedGameAt = now
        if (judge) LtRealSounds.onUser(user)
        LtGameFlow.onUser(user, now, judge)
        if (judge) { LtReact.onUser(user, now); LtMemory.remember(user) } else LtReact.noteUser(user, now)
        if (sound(user)) soundAt = now
        // A story the user asks for starts here, and fxAllowed depends on LtStory.on.
        if (LtStory.asked(user)) LtStory.start(now)
    }

    /** A game is only running inside a user-started game session. */
    fun gameAllowed(now: Long = System.currentTimeMillis()): Boolean = LtGameFlow.isOn(now)

    /** A timer is allowed inside a game session, while a bare timer request is fresh, or in
     *  a recent timed game. */
    fun timerAllowed(now: Long = System.currentTimeMillis()): Boolean =
        LtGameFlow.isOn(now) || (timerAt > 0 && now - timerAt < TIMER_WINDOW) ||
            (timedGameAt > 0 && now - timedGameAt < GAME_WINDOW)

    /** May ambience and effects play? Only while a story is on and story effects are enabled. */
    fun fxAllowed(now: Long = System.currentTimeMillis()): Boolean = storyFx && LtStory.on

    // ----- Pre-render consent -----

    /** Refusal notes for a denied sound, game or timer. */
    const val REFUSED_FX = "REFUSED by the app: sound effects and ambience only in a story or game the user asked for, or when the user asks for a sound. Just reply normally."
    const val REFUSED_GAME = "REFUSED by the app: the user did not ask for a game. Only play games when the user explicitly asks. Just reply normally."
    const val REFUSED_TIMER = "REFUSED by the app: the user did not ask for a timer or a game. Never start a timer on your own; only when the user explicitly asks for a timer with a duration, or during a game the user asked for. Just reply normally."

    /** How long the last user turn counts as asking for a sound it names. */
    const val ASKED_MS = 90_000L
    /** Timed game window. */
    const val GAME_WINDOW = 15 * 60_000L
    /** Raw timer-request window. */
    const val TIMER_WINDOW = 2 * 60_000L

    /**
     * May this sound play? Admitted when any of:
     *  1. the user asked for this sound (LtReact), or named it in the last user turn;
     *  2. a running game, for game sounds and clocks;
     *  3. a trusted game sound while a game is allowed;
     *  4. clock sounds while a timer or timed game is allowed, a game runs, seconds are pending,
     *     or time ran out just now;
     *  5. anything else the context allows, or effects while a story is on.
     */
    fun mayPlay(id: String, now: Long = System.currentTimeMillis()): Boolean {
        // Without a colon the whole id is kept.
        val k = id.substringBefore(':').trim()   // tag-bearing ids: "lion:sfx-72534" plays lion
        // An id like ":x" leaves no key and never plays.
        if (k.isEmpty()) return false
        // An explicit user request wins before every gate below.
        if (LtReact.allowed(k, now)) return true
        // the user named this sound in the last turn
        if (lastUserAt > 0 && now - lastUserAt < ASKED_MS &&
                runCatching { LtSfx.namedIn(k, lastUser) }.getOrDefault(false)
            ) return true
        // in a running game the clocks and the game sounds are game content
        if (LtGameFlow.isOn(now) &&
            (LtFair.isGameSound(k) || LtSfx.CLOCKS.contains(k) ||
                k.startsWith("tick") || k == "timer_end")) return LtFair.gameSounds
        // a trusted game sound outside a running game still needs game sounds on and a game allowed
        if (LtFair.isGameSound(k) && LtFair.trusted(k, now)) {
            // With game sounds switched off, a trusted game sound is refused even while a game is
            // allowed.
            if (!LtFair.gameSounds) return false
            return gameAllowed(now)
        }
        // Inside a running game flow, CLOCKS and tick ids were already settled by
        // LtFair.gameSounds above, so a pending timer cannot override that. With timeUpAt at 0,
        // the five-second grace never applies.
        if (k in LtSfx.CLOCKS || k in CLOCKISH || k.startsWith("tick")) {
            // a just-expired timer keeps ringing for a few seconds
            return timerAllowed(now) || LtGames.running || LtGames.pendingSeconds > 0 ||
                now - LtGames.timeUpAt < 5_000L
        }
        // Untrusted game sounds outside a game flow also reach this point.
        if (LtReact.contextAllows(k, now)) return true
        return fxAllowed(now)
    }

    /**
     * storyFx is left alone, so the user's effects setting survives a reset.
     */
    fun reset() { LtGameFlow.end(); LtReact.reset(); timedGameAt = 0L; timerAt = 0L; gameAt = 0L; soundAt = 0L; lastUser = ""; lastUserAt = 0L }
}

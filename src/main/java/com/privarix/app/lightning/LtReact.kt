package com.privarix.app.lightning

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Sound reactions to user utterances and model replies. An explicit ask plays the
 * exact sound; everything else is scored conservatively, and an identical cue plays
 * at most once per [SAME_MS].
 */
object LtReact {
    const val THRESHOLD = 0.70            // minimum confidence for an automatic reaction
    const val SAME_MS   = 15_000L         // identical cue → once / 15s
    const val ALLOW_MS  = 20_000L         // an asked/granted sound stays playable
    @Volatile var on: Boolean = true      // interactive sound effects toggle
    @Volatile var sink: ((String) -> Unit)? = null
    @Volatile var fallback: ((String) -> Unit)? = null

    @Volatile private var askedId = ""
    @Volatile private var askedAt = 0L
    private val allowedAt = ConcurrentHashMap<String, Long>()   // id → last asked/granted
    private val lastById = ConcurrentHashMap<String, Long>()
    @Volatile private var reactedTurn = -1L  // ≤1 auto-reaction per voice turn
    @Volatile private var userTurnAt = 0L   //  (a turn = one user utterance)
    @Volatile private var lastAt = 0L        // time of the last reaction

    val IDS: Set<String> = setOf(
        "hype", "correct", "applause", "wrong", "laugh", "", "happy", "crowd_cheer_big", "emotional",
        "funny", "rimshot", "crowd_laugh", "giggle", "laugh_man_hearty", "kids_laugh", "evil_laugh",
        "sad_trombone", "clown_honk", "cartoon_boing", "whoopee_cushion"
    ) + LtAnimals.IDS

    private val READY = w("",
        "", "",
        "", "", "",
        "", "يلا نبدا",
        "يلا نبدء", "يالله نبدا",
        "يلا نبدا اللعبه",
        "", "يلا ابدا", "ready", "i'm ready", "im ready",
        "let's start", "lets start", "let's go", "lets go", "bring it on")
    val LAUGH_RAW = Regex("(?<!\\p{L})هه+|هاها|haha|(?<!\\p{L})lol(?!\\p{L})", RegexOption.IGNORE_CASE)
    val LAUGH_WORD = Regex("(?<!\\p{L})هه+|هاها|haha|(?<!\\p{L})lol(?!\\p{L})", RegexOption.IGNORE_CASE)
    private val PUN = Regex("(?i)\\bpuns?\\b")
    private val BIG_JOKE = Regex("(?i)😂{2,}|\\brofl\\b|\\blmao\\b|مات من الضحك|ضحكتني كثير| جمهور|crowd laugh")
    private val MILD = Regex("(?i)\\bhehe\\b|🙂|😊")
    private val SILLY = Regex("(?i)whoopee|ضرطه|كلون|كاظو|بوينغ|flatulence|clown|kazoo|boing")
    private val META_WORDS = setOf("",
        "", "",
        "", "",
        "", "",
        "", "", "",
        "", "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "", "",
        "", "", "", "", "",
        "", "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "",
        "", "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "")
    private val META_PHRASE = Regex("تسمعني|سامعني|سامعيني|المايك|الميكروفون|can you hear|do you hear|are you there|mic test|testing")
    private val QWORDS = setOf("", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "")
    private val JOKE = w("", "",
        "", "", "",
        "", "شي يضحك",
        "مات من الضحك",
        "ميت من الضحك", "joke", "jokes", "funny", "hilarious",
        "make me laugh")
    private val NO_JOKE = Regex(
        "(?<=\\s)(لا تقول|بدون|ما ابي|ما ابغى|ماابي|بلا|no|not|without|don't|stop)(?=\\s)(?:\\s\\S+){0,2}\\s(نكت|نكته|نكات|jokes?)(?=\\s)")
    private val ANOTHER = w("وحده ثانيه",
        "وحده ثاني", "",
        "كمان وحده", "",
        "", "", "another", "another one", "one more")

    /** Record an explicit sound request so the same sound may play right after. */
    fun ask(id: String, now: Long = System.currentTimeMillis()) {
        askedId = LtSfx.family(id); askedAt = now
    }
    /** The id's family is what was just asked for (within 8 s). */
    fun asked(id: String, now: Long = System.currentTimeMillis()): Boolean {
        return askedId.isNotEmpty() &&
            LtSfx.family(id.substringBefore(':').substringBefore('+')) == askedId &&
            now - askedAt < 8_000L
    }

    /** This specific sound id may play: asked, or granted/played within [ALLOW_MS]. */
    fun allowed(id: String, now: Long = System.currentTimeMillis()): Boolean {
        if (asked(id, now)) return true
        val t = allowedAt[id.substringBefore(':').trim()] ?: return false
        return on && now - t < ALLOW_MS
    }
    /** Allow an explicit token list (tags / models). */
    fun grant(id: String, now: Long = System.currentTimeMillis()) {
        id.substringBefore(':').split(*charArrayOf('+')).forEach {
            allowedAt[it] = now
            LtFxGate.trust(it)
        }
    }

    private fun normalize(t: String): String =
        LtSfx.Cues.norm(t).lowercase(Locale.ROOT)
            .replace(Regex("[^\\p{L}\\p{N}']+"), " ")   // apostrophes stay, for "i'm", "don't", "isn't"
            .replace(Regex("\\s+"), " ")
            .trim().let { " $it " }  // padded so whole-word patterns match at both ends

    private fun w(vararg x: String): Regex = Regex("(?<=\\s)(?:" + x.filter { it.isNotEmpty() }.joinToString("|") + ")(?=\\s)")

    private fun words(t: String): List<String> =
        normalize(t).trim().split(*charArrayOf(' ')).filter { !it.isBlank() }

    fun modelLaughPlays(
        reply: String,
        user: String,
        jokeTurn: Boolean,
        askedLaugh: Boolean
    ): Boolean {
        if (!LAUGH_WORD.containsMatchIn(reply)) return false
        return askedLaugh || jokeTurn || LAUGH_RAW.containsMatchIn(user) || jokeShape(reply)
    }

    /** Picks the laugh variant that fits the joke's cue (silly, pun, big or mild). */
    fun laughFor(t: String): String {
        val n = LtSfx.Cues.norm(t)
        return when {
            SILLY.containsMatchIn(n)    -> "clown_honk"
            PUN.containsMatchIn(n)      -> "rimshot"
            // heavy laughter or several laugh tokens → the big crowd laugh
            BIG_JOKE.containsMatchIn(n) || LAUGH_RAW.findAll(t).count() >= 2 -> "crowd_laugh"
            MILD.containsMatchIn(n)     -> "giggle"
            else -> LtMemory.laughOr("laugh")
        }
    }

    /** Small talk about the conversation itself (mic checks, filler words): no reaction. */
    fun isMeta(t: String): Boolean {
        if (LAUGH_RAW.containsMatchIn(t)) return false   // raw laughter is never meta
        val words = words(t)
        if (words.isEmpty()) return true
        // a concrete animal is content to answer
        if (LtAnimals.fromUser(t) != null) return false
        // an explicit sound request is content too
        if (LtSoundAsk.parse(t) != null) return false
        if (words.all { it in META_WORDS || it.length <= 1 }) return true
        return META_PHRASE.containsMatchIn(normalize(t)) && words.size <= 6
    }

    /** Question mark / an interrogative word at the START of the utterance. */
    fun isQuestion(t: String): Boolean {
        val s = t.trim().trimEnd(*charArrayOf())
        if (s.endsWith("?") || s.endsWith("؟")) return true
        val head = words(t).firstOrNull() ?: return false
        return head in QWORDS
    }

    /** The user requested a joke. Negated asks ("don't tell a joke") are NOT requests. */
    fun jokeAsk(t: String): Boolean {
        val n = normalize(t)
        return JOKE.containsMatchIn(n) && !NO_JOKE.containsMatchIn(n)
    }

    // ---- user MOOD ----
    private val FAMILY = "(ابوي|امي|جدي|جدتي|خالي|خالتي|عمي|عمتي|اخوي|اختي|صديقي|صاحبي|ربعي|ولدي|بنتي|زوجتي|زوجي|قطوتي|كلبي|جارنا)"
    private val SAD_STRONG = Regex(
        "(?<=\\s)(خسرت|رسبت|توفي|توفت|توفى|الله يرحم|انتقل الى رحمه" +
        "|مات " + FAMILY + "|" + FAMILY + "" + FAMILY + " ماتت|ماتت|انا حزين|انا حزينه|انا زعلان|انا زعلانه|انا متضايق|انا مقهور|انا مكتئب|حزين مره|زعلان مره|خبر حزين" +
        "|رسبت|انفصلت|انطردت|passed away|died|i'?m (so )?sad|sad news|i failed|heartbroken)(?=\\s)")
    private val SAD_ALONE = setOf("", "",
        "", "",
        "", "", "")
    private val HAPPY_ALONE = setOf("",
        "", "",
        "", "")
    private val SAD_WEAK  = w("", "",
        "", "",
        "", "", "", "",
        "upset")
    private val HAPPY_STRONG = Regex(
        "(?<=\\s)(?:[وف])?(نجحت|فزت|تخرجت|توظفت|انقبلت|ترقيت|تزوجت|خطبت|جاني ولد|جاتني بنت|حصلت الوظيفه" +
        "|انا مبسوط|انا مبسوطه|انا فرحان|انا فرحانه|مبسوط مره|فرحان مره|خبر حلو|اخبار حلوه" +
        "|i passed|i won|got the job|promoted|graduated|great news|i'?m (so )?happy)(?=\\s)")
    private val HAPPY_WEAK  = w("", "",
        "", "", "happy")
    // a negation and the word after it are removed before mood scoring
    private val NEG = Regex(
        "(?<=\\s)(?:مو|مب|ما|مش|ماني|لست|لا|ولا|مو مره|not|never|no longer|isn't|aren't|didn't|haven't)\\s+\\S+")

    // ---- [mood:] tag: what the model chose ----
    private val MOOD = Regex("\\[mood:(\\w+)]", RegexOption.IGNORE_CASE)

    @Volatile var jokeAskedAt = 0L
        private set
    @Volatile private var jokeAskedTurn = -1L // turn marker the joke request arrived in

    private val JOKE_INTRO = Regex(
        "((بقولك|اقولك|بقول|ابي اقول|ابغى اقول|راح اقول|خلني اقول|اقول|عندي|اسمع|بغيت اقول)( لك| لكم)? (هذي |ذي |وحده |وحد )?نكت(ه|ي))" +
        "|let me tell you a joke|i (have|got) a joke|here'?s a joke|listen to this joke")
    private val JOKE_OPEN = Regex(
        "^(مره|مرّه) (واحد|وحده|في واحد|كان في|محشش|بخيل|غبي|صعيدي|مدرس|طالب)" +
        "|^(a|this) (guy|man|horse) walks into|^so a (guy|man) ")
    private val MODEL_JOKE = Regex(
        "(هذي نكته|اسمع هالنكته|اليك نكته|نكته خفيفه|^نكته)" +
        "|here'?s (a|one)( joke)?|why did the |knock knock")
    /** Last user utterance that produced a reaction, with its time. */
    @Volatile var lastUser: Pair<Long, String>? = null
    @Volatile private var jokeArmed = false

    fun sadScore(t: String): Double {
        val s = " " + NEG.replace(normalize(t), " ").trim() + " "
        return when {
            SAD_STRONG.containsMatchIn(s) -> 0.85
            SAD_WEAK.containsMatchIn(s) -> 0.5
            else -> 0.0
        }
    }

    fun happyScore(t: String): Double {
        val s = " " + NEG.replace(normalize(t), " ").trim() + " "
        return when {
            HAPPY_STRONG.containsMatchIn(s) -> 0.8
            HAPPY_WEAK.containsMatchIn(s) -> 0.55
            else -> 0.0
        }
    }

    /** User utterance → (id, confidence), or null when nothing fits. */
    fun scoreUser(t: String, gameOn: Boolean = false, armed: Boolean = jokeArmed): Pair<String, Double>? {
        if (t.isBlank()) return null
        // outside a game, a named animal wins
        if (!gameOn) LtAnimals.fromUser(t)?.let { return it to 0.90 }
        // raw user laughter owns the utterance
        if (LAUGH_RAW.containsMatchIn(t)) return laughFor(t) to 0.95
        if (isMeta(t)) return null
        val jokeConf = jokeScore(t, armed)
        if (jokeConf != null) return laughFor(t) to jokeConf
        if (isQuestion(t)) return null
        val w = words(t)
        val n = normalize(t)
        // game-start intent only counts during a game or a game request
        if (READY.containsMatchIn(n)) {
            if (gameOn || LtGameFlow.request(t)) return "hype" to 0.80
        }
        if (w.size < 2) {
            // a single word: a strong score or a lone mood word
            val sad = sadScore(t)
            val happy = happyScore(t)
            val head = w.firstOrNull() ?: return null
            return when {
                happy >= 0.8 -> "happy" to happy
                sad >= 0.85 -> "" to sad
                head in SAD_ALONE -> "" to 0.80
                head in HAPPY_ALONE -> "happy" to 0.80
                else -> null
            }
        }
        if (w.size <= 3) {
            // a short phrase: a lone mood word that survives negation removal
            val left = NEG.replace(n, " ").trim().split(*charArrayOf(' '))
            if (left.any { it in SAD_ALONE }) return "" to 0.80
            if (left.any { it in HAPPY_ALONE }) return "happy" to 0.80
        }
        val sad = sadScore(t)
        val happy = happyScore(t)
        if (sad > happy && sad > 0.0) return "" to sad
        if (happy > sad && happy > 0.0) return "happy" to happy
        return null
    }

    /** The id for a user utterance when its confidence reaches [THRESHOLD]. */
    fun fromUser(t: String, gameOn: Boolean = false): String? {
        val r = scoreUser(t, gameOn)
        updateArmed(t)
        return r?.takeIf { it.second >= THRESHOLD }?.first
    }
    /** ARM a pending joke when one is announced; DISARM after a longer non-meta line. */
    private fun updateArmed(t: String) {
        val n = LtSfx.Cues.norm(t).trim()
        if (n.isBlank()) return
        val lead = JOKE_INTRO.find(n)
        if (lead != null) {   // a joke announcement: armed unless the joke follows right away
            val rest = n.substring(lead.range.last + 1).trim()
            jokeArmed = rest.split(Regex("\\s+")).count { it.isNotBlank() } < 6
            return
        }
        if (jokeArmed && !isMeta(t)) {
            if (n.split(Regex("\\s+")).size >= 3) jokeArmed = false  // not a short punchline
        }
    }

    fun mood(reply: String): String? =
        MOOD.find(reply)?.groupValues?.get(1)?.lowercase()?.let {
            when (it) {
                "happy", "celebrate", "congrats" -> "happy"
                "laugh", "funny", "joke" -> laughFor(reply)
                "sad", "sorry" -> ""
                "excited", "hype" -> "hype"
                "emotional", "touching" -> "emotional"
                else -> null
            }
        }

    fun stripMood(t: String): String =
        LtAnimals.strip(MOOD.replace(t, ""))  // mood tag and animal tags removed

    fun jokeShape(reply: String): Boolean {
        val s = LtSfx.Cues.norm(stripMood(reply)).trim()
        if (JOKE_OPEN.containsMatchIn(s)) return true
        return MODEL_JOKE.containsMatchIn(s)
    }

    fun modelJoke(reply: String, asked: Boolean = false): Boolean {
        if (jokeShape(reply)) return true
        if (!asked) return false
        // after a joke request: a reply counts only if it is long enough and not a
        // question or a riddle
        val s = LtSfx.Cues.norm(stripMood(reply)).trim()
        val t = Regex("\\s+").split(s)
        if (t.size < 6 || LtFxGate.endsWithQuestion(reply) || LtFxGate.RIDDLE.containsMatchIn(s)) return false
        return true
    }

    /** Model REPLY → (id, confidence); the highest-scoring candidate wins. */
    fun scoreModel(
        reply: String,
        user: String,
        asked: Boolean,
        gameOn: Boolean = false
    ): Pair<String, Double>? {
        if (reply.isBlank()) return null
        if (isMeta(user) && !asked) return null
        val pairs = mutableListOf<Pair<String, Double>>()
        LtAnimals.fromTag(reply)?.let { id ->
            val userAnimal = LtAnimals.fromUser(user) != null
            pairs += id to if (userAnimal) 0.85 else if (words(user).any { LtAnimals.animalOf(it) != null }) 0.85 else 0.4
        }
        val m = mood(reply)
        // when the user already laughed, the model's joke gets no extra laugh
        val userLaughed = LAUGH_RAW.containsMatchIn(user) || jokeScore(user, false) != null
        val joke = if (jokeShape(reply) || modelJoke(reply, asked)) 0.8
            else if (asked && LAUGH_RAW.containsMatchIn(reply)) 0.75
            else 0.0
        // a [mood:laugh] tag alone stays below the threshold unless a joke is present or was asked for
        val laughConf = if (m != null && LtSfx.family(m) == "laugh") {
            if (!(joke > 0.0) && !asked) 0.45 else maxOf(joke, 0.8)
        } else joke
        if (laughConf > 0.0 && !userLaughed) pairs += laughFor(reply) to laughConf
        when (m) {  // the model's MOOD is the tone of its own reply
            "sad" -> pairs += "" to if (sadScore(user) >= 0.7) 0.85 else 0.35
            "hype" -> pairs += "hype" to if (!gameOn && !LtGameFlow.request(user)) 0.3 else 0.8
            "happy" -> pairs += "happy" to if (!(happyScore(user) >= 0.7) && !gameOn) 0.35 else 0.8
            "emotional" -> pairs += "emotional" to if (LtStory.on) 0.75 else 0.3
        }
        return pairs.maxByOrNull { it.second }
    }

    /** Joke likelihood of one complete user utterance, or null. */
    private fun jokeScore(t: String, armed: Boolean): Double? {
        val n = LtSfx.Cues.norm(t).trim()
        if (n.isBlank()) return null
        val words = n.split(Regex("\\s+")).count { it.isNotBlank() }
        val lead = JOKE_INTRO.find(n)
        if (lead != null) {
            val body = n.substring(lead.range.last + 1).trim().split(Regex("\\s+")).count { it.isNotBlank() }
            return 0.85.takeIf { body >= 6 }
        }
        if (armed && words >= 5 && !isMeta(t)) return 0.80
        return 0.80.takeIf { JOKE_OPEN.containsMatchIn(n) && words >= 6 }
    }

    /** Whether the user just told a joke; also arms/disarms a pending joke. */
    fun userJoke(t: String): Boolean {
        val n = LtSfx.Cues.norm(t).trim()
        if (n.isBlank()) return false
        val lead = JOKE_INTRO.find(n)
        if (lead != null) {   // a joke announcement: either told NOW or pending
            val rest = n.substring(lead.range.last + 1).trim()
            val built = rest.split(Regex("\\s+")).count { it.isNotBlank() } >= 6
            if (built) { jokeArmed = false; return true }
            jokeArmed = true; return false
        }
        if (jokeArmed && !isMeta(t)) {       // a pending joke completes on the next substantive line
            val hit = jokeScore(t, true) != null
            if (hit || Regex("\\s+").split(n).size >= 3) jokeArmed = false
            return hit
        }
        if (JOKE_OPEN.containsMatchIn(n) &&   // unsolicited opener
            Regex("\\s+").split(n).size >= 6) return true
        return false
    }

    // ---- ask-context: the situation gate for model-originated sounds ----
    @Volatile var turnUser = ""
        private set
    @Volatile private var turnUserAt = 0L
    @Volatile var turnReply = ""
        private set
    @Volatile private var lastReplyJoke = false

    /** Records the user's utterance; a new turn starts unless it extends the last one within 30 s. */
    fun noteUser(t: String, now: Long = System.currentTimeMillis()) {
        if (turnUser.isEmpty() || !t.startsWith(turnUser) || now - turnUserAt > 30_000L) {
            // remember whether the previous reply was a joke, for a later "another one"
            lastReplyJoke = jokeShape(turnReply) || (askedNow() && turnReply.isNotBlank())
            turnReply = ""
        }
        turnUser = t; turnUserAt = now
    }
    fun noteReply(t: String) { turnReply = t }
    /** The user asked for a joke, or for another one after a joke. */
    fun askedNow(): Boolean = jokeAsk(turnUser) || (lastReplyJoke &&
        ANOTHER.containsMatchIn(normalize(turnUser)))
    /** Is this id coherent with the user's last turn and the current situation?
     *  When in doubt → false (the sound is simply skipped). */
    fun contextAllows(
        id: String,
        now: Long = System.currentTimeMillis(),
        gameOn: Boolean = LtGameFlow.isOn(now) || LtGames.gameOn(now),
    ): Boolean {
        if (!on) return false
        val base = id.substringBefore(':').substringBefore('+').trim()
        if (base.isEmpty()) return false
        // the user turn only counts for 90 s
        val u = if (now - turnUserAt < 90_000L) turnUser else ""
        val askedNow = askedNow()
        if (isMeta(u) && !askedNow) return false
        val fam = LtSfx.family(base)
        if (base in LtAnimals.IDS || fam in LtAnimals.IDS.map { LtSfx.family(it) }) {
            // an animal sound needs the user to have named that animal
            val heard = LtAnimals.fromUser(u)
            return heard != null && LtSfx.family(heard) == fam
        }
        return when {
            base in GAME_ONLY -> gameOn
            base in HYPE -> gameOn || LtGameFlow.request(u)
            fam == "laugh" || base == "funny" -> askedNow ||
                LAUGH_RAW.containsMatchIn(u) || jokeScore(u, false) != null || jokeShape(turnReply)
            fam in CHEER_FAM -> gameOn || happyScore(u) >= 0.7
            fam == "" -> sadScore(u) >= 0.7
            base == "happy" -> happyScore(u) >= 0.7 || gameOn
            else -> false
        }
    }
    private val CHEER_FAM = setOf("cheer")
    private val GAME_ONLY = setOf("correct","wrong","lose","buzzer","fail_jingle","quiz_wrong_buzz",
        "game_over","level_up","victory_jingle","time_up_horn","crowd_aww")
    private val HYPE = setOf("hype","game_start","quiz_start","bell_ring","countdown_beep")

    /** User utterance entry point: an explicit sound request plays right away (forced);
     *  otherwise the utterance is scored and may trigger one reaction. */
    fun onUser(t: String, now: Long = System.currentTimeMillis()): String? {
        userTurnAt = now   // a new voice turn opens its own reaction budget
        noteUser(t, now)
        LtSoundAsk.parse(t)?.let { parsed ->
            val id = LtSfx.of(parsed) ?: parsed
            ask(id, now)
            if (LtSfx.playedRecently(id, 1500L, now)) return null
            return if (react(id, now, "asked", true)) { lastUser = now to id; id }
            else null
        }
        if (!on) return null
        if (jokeAsk(t)) { jokeAskedAt = now; jokeAskedTurn = now }
        val usr = fromUser(t, LtGameFlow.isOn(now)) ?: return null
        // no user hype right at the start of a game
        if (usr == "hype" && LtGameFlow.isOn(now) &&
            now - LtGameFlow.startedAt < 3_000L) return null
        return if (react(usr, now, "user")) { lastUser = now to usr; usr }
        else null
    }

    /** Model reply entry point. Laughter in the reply plays only on a funny turn;
     *  otherwise the best-scoring reaction plays when it reaches [THRESHOLD]. */
    fun onModel(
        reply: String,
        now: Long = System.currentTimeMillis(),
        atEnd: Boolean = true,
    ) {
        if (!on || reply.isBlank()) return
        if (atEnd && LAUGH_RAW.containsMatchIn(reply)) {
            val jokeTurn = (jokeAskedTurn == userTurnAt && userTurnAt > 0L) ||
                askedNow() ||
                jokeScore(turnUser, false) != null
            if (!modelLaughPlays(reply, turnUser, jokeTurn, asked("laugh", now))) {
                LtFxLog.add("skip laugh (model laughed): not a funny turn")
                return
            }
            if (!LtSfx.playedRecently("laugh", 4_000L, now)) {
                ask("laugh", now)
                react("laugh", now, "model laughed", true)
            }
            return
        }
        val askedLaugh = (jokeAskedTurn == userTurnAt && userTurnAt > 0L) || askedNow()
        val (id, sc) = scoreModel(reply, turnUser, askedLaugh, LtGameFlow.isOn(now)) ?: return
        if (sc < THRESHOLD) {
            LtFxLog.add("skip " + id + " (model): confidence " + String.format(Locale.US, "", sc))
            return
        }
        // a laugh only plays once the reply is complete
        if (!atEnd && LtSfx.family(id) == "laugh") return
        if (LtSfx.family(id) == "laugh") {
            jokeAskedAt = 0L
            jokeAskedTurn = -1L
        }
        react(id, now, "model")
    }

    fun verdict(ok: Boolean, now: Long = System.currentTimeMillis()) {
        react(if (ok) "correct+applause" else "wrong", now, "verdict", true)
    }

    /** The only exit: turn/repeat limits unless forced, then the first attached player. */
    @Synchronized
    fun react(
        token: String,
        now: Long = System.currentTimeMillis(),
        why: String = "",
        force: Boolean = false
    ): Boolean {
        if (!on && !force) {
            LtFxLog.add("drop $token ($why): interactive effects off")
            return false
        }
        if (!force && reactedTurn == userTurnAt && userTurnAt > 0L) {
            LtFxLog.add("drop $token ($why): already reacted this turn")
            return false
        }
        if (!force && now - (lastById[token] ?: 0L) < SAME_MS) {
            LtFxLog.add("drop $token ($why): same reaction just played")
            return false
        }
        if (!force && LtSfx.playedRecently(token.substringBefore('+'), 4_000L, now)) {
            LtFxLog.add("drop $token ($why): that sound just played")
            return false
        }
        reactedTurn = userTurnAt
        lastAt = now
        lastById[token] = now
        token.split(*charArrayOf('+')).forEach {
            allowedAt[it] = now
            LtFair.markTrusted(it)
            LtFxGate.trust(it)
        }
        LtFxLog.add("react $token ($why)")
        val s1: ((String) -> Unit)? = sink ?: LtGameFlow.sink ?: LtGames.host?.let { h -> { x: String -> h.fx(x) } } ?: fallback
        if (s1 == null) { LtFxLog.add("drop $token: no player attached"); return false }
        s1(token)
        return true
    }

    /** Clears turn, dedup, joke and trust state; `on` and the player wiring stay. */
    fun reset() {
        askedId = ""; askedAt = 0L
        allowedAt.clear(); lastById.clear()
        LtSfx.clearPlayed()
        reactedTurn = -1L; userTurnAt = 0L; lastAt = 0L
        jokeArmed = false; jokeAskedAt = 0L; jokeAskedTurn = -1L
        lastUser = null
        turnUser = ""; turnUserAt = 0L; turnReply = ""; lastReplyJoke = false
        LtFxGate.clearTrust()
    }
}

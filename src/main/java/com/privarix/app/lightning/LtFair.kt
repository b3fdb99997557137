package com.privarix.app.lightning

import com.google.gson.JsonObject
import java.security.SecureRandom
import java.util.Random
import java.util.concurrent.ConcurrentHashMap

/**
 * Fair game mechanics: the APP's choice is decided BEFORE the user commits and never changes
 * after the reveal; outcome sounds are played by the app and the model is told the sound already
 * played; the random source is cryptographic.
 */
object LtFair {
    const val GAME_START = "game_start"
    const val RPS_START = "rps_start"
    const val NUMBER_START = "number_start"
    const val NUMBER_GUESS = "number_guess"
    const val ANSWER_RESULT = "answer_result"

    /** Outcome sounds the MODEL may trigger by name. */
    val GAME_SOUNDS = setOf(
        GAME_START, "hype", "level_up", "correct", "wrong", "draw", "ding", "win", "lose",
        "victory_jingle", "game_over", "fanfare_short", "buzzer",
        "applause", "crowd_cheer_big")
    fun isGameSound(n: String): Boolean = n in GAME_SOUNDS || n.startsWith("rps_")

    /** Sounds the model explicitly requested: name → when; trusted for TRUST_MS afterwards. */
    const val TRUST_MS = 90_000L
    private val trustedAt = ConcurrentHashMap<String, Long>()
    /**
     * "draw" is stored as "ding", the same key sound() uses, so trusted() lookups match what
     * actually played.
     */
    fun markTrusted(id: String) { trustedAt[if (id == "draw") "ding" else id] = System.currentTimeMillis() }
    fun trusted(n: String, now: Long = System.currentTimeMillis()): Boolean {
        val t = trustedAt[n] ?: 0L
        // A name never marked reads as 0 and is never trusted. A name marked at time T stays
        // trusted until T + 89,999 ms.
        return t > 0 && now - t < TRUST_MS
    }
    /** The one gateway: plays a sound by name through [sink] when game sounds are on. */
    fun sound(id: String, sink: (String) -> Unit) {
        // With game sounds off nothing plays, and the name is not marked trusted either.
        if (!gameSounds) return
        val n = if (id == "draw") "ding" else id
        trustedAt[n] = System.currentTimeMillis()   // the model asked for it → it may replay by name
        LtFxGate.trust(n)
        sink(n)
    }
    @Volatile var gameSounds: Boolean = true

    // ── RPS ─────────────────────────────────────────────────────────────────
    val HANDS = listOf("rock", "paper", "scissors")
    @Volatile var lockedHand: String? = null; private set   // set by rps_start, consumed by rps_reveal
    @Volatile var rpsRounds = 0; private set
    @Volatile var rng: Random = SecureRandom()
    @Synchronized fun lockHand(): String = HANDS[rng.nextInt(3)].also { lockedHand = it }

    /** A hand in the user's voice. Ambiguous (two hands) → null so the caller asks again. */
    fun parseHand(s0: String): String? {
        val s = LtSfx.Cues.norm(s0)
        val found = linkedSetOf<String>()
        if (Regex("""مقص|\bscissors?\b""").containsMatchIn(s)) found += "scissors"
        if (Regex("""ورق|\bpaper\b""").containsMatchIn(s)) found += "paper"
        if (Regex("""حجر|صخر|حصاه|\brock\b|\bstone\b""").containsMatchIn(s)) found += "rock"
        // Saying the same hand twice still counts as one. Two different hands give null. The
        // English words need word boundaries, but the Arabic roots match anywhere inside a word.
        return found.singleOrNull()
    }
    fun judge(user: String, app: String): String = when {
        user == app -> "draw"
        (user == "rock" && app == "scissors") ||
            (user == "scissors" && app == "paper") ||
            (user == "paper" && app == "rock") -> "win"
        else -> "lose"
    }

    /** The app commits its hand BEFORE the user speaks. The model is told to phrase "locked"
     *  WITHOUT naming a hand. Starting a NEW match (rounds == 0) resets the score and plays the
     *  game_start cue; later rounds don't. */
    @Synchronized fun rpsStart(sink: (String) -> Unit): JsonObject {
        // rpsRounds rises only on a reveal. Calling rps_start again before any reveal resets the
        // score again and replaces the locked hand.
        if (rpsRounds == 0) { LtGames.scoreOp("reset", "", null, "rps"); sound(GAME_START, sink) }
        lockHand()
        return Lt.ok("The app has secretly locked its hand for this round (you do NOT know it). Say only something like \"اخترت، دورك\" / \"I've picked, your turn\" and wait. When the user says a hand, call rps_reveal(user_hand). Never name a hand yourself.")
    }

    /** The reveal: winner decided, outcome sound played, match score ticked. */
    @Synchronized fun rpsReveal(userSaid: String, sink: (String) -> Unit): JsonObject {
        val u = parseHand(userSaid)
            ?: return Lt.fail("Ask the user to say rock, paper or scissors (حجرة، ورقة، مقص).")
        val app = lockedHand ?: lockHand()   // no hand locked yet: lock one now
        // The locked hand is used once. A second reveal without rps_start locks a fresh hand.
        lockedHand = null
        rpsRounds++
        val out = judge(u, app)
        sound(if (out == "win") "correct" else if (out == "lose") "wrong" else "draw", sink)
        // Draws leave the score unchanged.
        if (out != "draw") LtGames.scoreOp("add", if (out == "win") "user" else "assistant", 1, "rps")
        val o = Lt.ok("App's hand (locked before the user chose): $app. User: $u. Result for the user: $out. Score: ${LtGames.scoreLine()}. The sound already played. Say both hands and the result in a few lively words, then call rps_start for the next round if the game goes on.")
        o.addProperty("app_hand", app)
        o.addProperty("user_hand", u)
        o.addProperty("result", out)
        return o
    }

    // ── NUMBER GUESS ────────────────────────────────────────────────────────
    @Volatile var secret: Int? = null; private set
    @Volatile var lo = 1; private set
    @Volatile var hi = 100; private set
    @Volatile var tries = 0; private set

    @Synchronized fun numberStart(min0: Int?, max0: Int?, sink: (String) -> Unit): JsonObject {
        lo = min0 ?: 1
        hi = max0 ?: 100
        // An empty or reversed range becomes 100 numbers from lo. For example, min 50 and max 10
        // gives 50..149.
        if (hi <= lo) hi = lo + 99
        // The width is capped so hi - lo + 1 stays a modest bound for nextInt. For example, lo 0
        // and hi 5,000,000 gives hi 1,000,000.
        hi = hi.coerceAtMost(1_000_000 + lo)   // cap the range width
        tries = 0
        // Both ends are included: with 1..100, nextInt(100) returns 0..99, so the secret is
        // 1..100.
        secret = lo + rng.nextInt(hi - lo + 1)
        sound(GAME_START, sink)
        return Lt.ok("The app has locked a secret number between $lo and $hi (you do NOT know it). Ask the user to guess; for each guess call number_guess(guess) and say what it returns (higher / lower / correct).")
    }

    @Synchronized fun numberGuess(g: Int?, sink: (String) -> Unit): JsonObject {
        val s = secret ?: return Lt.fail("No number game running; call number_start first.")
        val guess = g ?: return Lt.fail("Ask the user for a number.")
        // Only real guesses count as tries. A missing number is rejected before the count.
        tries++
        val o: JsonObject
        when {
            guess == s -> {
                // Clearing the secret ends the game. Later guesses fail until number_start runs
                // again.
                secret = null
                sound("correct", sink)
                o = Lt.ok("Correct! The number was $s, found in $tries tries. The sound already played.")
            }
            guess < s -> { sound("wrong", sink); o = Lt.ok("Wrong: the secret number is HIGHER than $guess (try $tries).") }
            else -> { sound("wrong", sink); o = Lt.ok("Wrong: the secret number is LOWER than $guess (try $tries).") }
        }
        o.addProperty("tries", tries)
        return o
    }

    // ── ANSWER RESULT: the right/wrong sound ────────────────────────────────
    fun answerResult(result: String, sink: (String) -> Unit): JsonObject = when (result.lowercase()) {
        "right", "correct" -> { sound("correct", sink); Lt.ok("Correct sound played.") }
        "incorrect", "wrong" -> { sound("wrong", sink); Lt.ok("Wrong sound played.") }
        else -> Lt.fail("result must be correct or wrong")
    }

    /** Clears any running match, number game and the requested-sound ledger. */
    fun reset() {
        // This leaves lo, hi, gameSounds and the LtFxGate trust untouched.
        lockedHand = null
        rpsRounds = 0
        secret = null
        tries = 0
        trustedAt.clear()
    }
}

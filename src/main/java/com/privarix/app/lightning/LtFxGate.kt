package com.privarix.app.lightning

import java.util.concurrent.ConcurrentHashMap

/**
 * Decides whether a non-speech sound may play at the current instant.
 */
class LtFxGate(
  private val timer: () -> Boolean =
    { com.privarix.app.lightning.LtGames.running || com.privarix.app.lightning.LtGames.pendingSeconds > 0 },
) {

  private val model = StringBuilder()
  @Volatile private var user = ""
  @Volatile private var userJoke = false
  @Volatile private var userGood = false

  @Synchronized fun newTurn(userText: String = "") {
    model.setLength(0)
    user = LtSfx.Cues.norm(userText)
    userJoke = false
    userGood = false
  }

  /** The user's latest words, normalized. */
  @Synchronized fun userSaid(t: String) { user = LtSfx.Cues.norm(t) }

  /** Model text as it streams. Judged against the whole turn, not one line. */
  @Synchronized fun modelSaid(t: String) { model.append(t) }

  /** A cue recognized in the user's own words. */
  fun userCue(id: String) {
    // Not synchronized; it only sets volatile flags, which newTurn clears.
    when (LtSfx.family(id)) {
      "laugh" -> userJoke = true
      "cheer" -> userGood = true
      else -> {}
    }
  }

  /**
   * Return null to allow the effect, or the reason to refuse it.
   */
  @Synchronized fun veto(id: String): String? {
    // The id up to the first ':', or the whole id if it has none; trust and the sets are keyed by
    // this base.
    val base = id.substringBefore(':')
    val fam = LtSfx.family(id)

    // An answer after the time ran out never gets a cheer; a trusted sound
    // that has not expired is always allowed.
    if (System.currentTimeMillis() < lateUntil && (base == "correct" || fam == "cheer"))
      return "answer came after the time was up"
    // Checked after the late window, so trust never rescues a cheer for a late answer. The entry
    // is removed on this first check, even if expired, so trust is good for one sound only.
    if (trusted.remove(base)?.let { it >= System.currentTimeMillis() } == true)
      return null

    // While a game flow is on, game sounds follow the game-sound setting.
    if (LtGameFlow.isOn() && (LtFair.isGameSound(base)
        || LtSfx.CLOCKS.contains(base) || base == "tick" || base == "timer_end")) {
      // While a game flow is on, this setting alone decides, ahead of the user-intent check.
      return if (!LtFair.gameSounds) "game sounds off" else null
    }

    // Nothing plays unless the user allowed effects, a timer runs, or a laugh answers a joke.
    if (!LtUserIntent.fxAllowed() && !timer() &&
      !(fam == "laugh" && (userJoke || JOKE_REQ.containsMatchIn(user))))
      return "no story, game or sound asked for by the user"

    // A cheer within 10 s of a praise is allowed.
    if (fam == "cheer" && System.currentTimeMillis() - praiseAt < 10_000) {
      return null
    }

    // Reached only when no recent praise let a cheer through. A running timer refuses everything
    // but timer and answer sounds.
    if (timer()) {
      return when {
        base in TIMER_OK -> null                        // countdown, end of time, right/wrong
        base == "tick" || fam == "timeup" || base in LtSfx.CLOCKS -> null
        else -> "timer running"
      }
    }

    // "tick" is exempt, so it may play outside a game or story.
    if (base in LtSfx.CLOCKS && base != "tick" &&
      !LtGames.gameOn() && !com.privarix.app.lightning.LtStory.on
    ) return "clock effect outside a game"

    val m = model.toString()
    // Patterns match the normalized text; the raw text is kept for the question check.
    val mn = LtSfx.Cues.norm(m)

    // Decorative effects play only in a game, a story, or when the user asked for a joke.
      if (base in DECOR && !LtGames.gameOn() && !com.privarix.app.lightning.LtStory.on &&
        !JOKE_REQ.containsMatchIn(user)
      ) return "decorative effect on plain chat"

    // Other effects on plain chat need a joke or sound request from the user.
    if (fam != "laugh" && fam != "cheer" &&
      !(com.privarix.app.lightning.LtGames.gameOn() || com.privarix.app.lightning.LtStory.on) &&
      !JOKE_REQ.containsMatchIn(user) && !SOUND_REQ.containsMatchIn(LtSfx.Cues.norm(user))
    ) return "effect on plain chat"

    return when (fam) {
      "laugh" -> when {
        userJoke -> null // the user asked for it; the text may be serious
        // Tested before FUNNY, so a riddle or quiz word refuses the laugh even when the model's
        // text also sounds funny.
        RIDDLE.containsMatchIn(mn) && !JOKE_REQ.containsMatchIn(user) ->
          "riddle/quiz, not a joke"                     // do not spoil a puzzle with a laugh-track
        (!JOKE_REQ.containsMatchIn(user) || mn.isBlank()) && !FUNNY.containsMatchIn(mn) ->
          if (endsWithQuestion(m)) "after a question" else "no joke in context"
        else -> null
      }
      "cheer" -> when {
        // With praiseAt still 0, now minus 0 is far past 10 s, so this needs a real praise first.
        userGood || System.currentTimeMillis() - praiseAt < 10_000 -> null
        PRAISE.containsMatchIn(mn) || PRAISE.containsMatchIn(user) -> null
        else -> "nothing to cheer"
      }
      else -> null    // other families have no further conditions
    }
  }

  companion object {
    private val SOUND_REQ = Regex("صوت|اصوات|مؤثر|موثر|\\bsound|\\beffect|\\bsfx")
    /** Trusted sound ids and the time their trust expires. */
    private val trusted = ConcurrentHashMap<String, Long>()

    fun clearTrust() { trusted.clear() }

    /** Mark a sound as having passed a real condition. */
    fun trust(id: String, ms: Long = 8_000L) {
      // Keyed by base, so "x:1" and "x:2" share one trust entry; a second call moves the expiry.
      trusted[id.substringBefore(':')] = System.currentTimeMillis() + ms
    }
    /** Sounds that beautify without being needed; on plain chat they only
     *  fire when the user asked for a joke. */
    val DECOR = setOf("sparkle", "magic", "magic_chime", "magic_sparkle", "twinkle", "chime",
      "whoosh", "whoosh_2", "swish", "swoosh_page", "pop", "bubble_pop", "harp", "notification",
      "bonus", "power_up", "level_up", "cartoon_boing", "spring", "question")

    /**
     * Epoch milliseconds; 0 means no late window.
     */
    @Volatile var lateUntil = 0L
    val TIMER_OK = setOf("tick", "buzzer", "correct", "wrong", "timer_end", "time_up_horn", "ding")
    val JOKE_REQ = Regex("نكت|ضحكني|قصه مضحك|\\bjoke|make me laugh")

    /** The joke must BE in the model's speech. */
    private val FUNNY = Regex("ههه|هاها|haha|نكته|مهزله|\\bjoke\\b")
    val RIDDLE = Regex("لغز|الغاز|السؤال|سؤال|مسابق|المؤقت|الموقت|ثواني|riddle|quiz|question|timer|seconds")
    /**
     * The lookarounds stop the short words from matching inside longer Arabic words.
     */
    private val PRAISE = Regex(
      "(?<!\\p{L})(صح|صحيح|اجابه صحيحه)(?!\\p{L})|برافو|احسنت|مبروك|كفو|عفيه|ممتاز|فزت|البطل|نجحت|تخرجت|correct|bravo|well done|congrat|you win|you won|champion|great job")

    @Volatile var praiseAt = 0L

    fun endsWithQuestion(t: String): Boolean {
      // Example: "Ready?!" trims to "Ready?", which counts as a question.
      val s = t.trim().trimEnd('.', '!', ' ', '،')
      return s.endsWith("?") || s.endsWith("؟")
    }
  }
}

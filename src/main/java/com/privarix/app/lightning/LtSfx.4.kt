package com.privarix.app.lightning

import android.content.Context

/**
 * Sound effects and ambient scenes. The model writes tags [sfx:NAME] at the exact word where the
 * sound belongs; they are stripped from the spoken text and resolved to effect ids.
 *
 * Ambient scenes are named with [amb:NAME] and resolved by [scene].
 */
object LtSfx {
    // Effects are resolved STRICTLY: a tag must name a real effect or an exact alias. No fuzzy
    // matching - "laughing" must NOT become "laugh".
    /** short natural names the model might say -> canonical effect id. */
    private val ALIASES = mapOf(
        "laughter" to "laugh", "haha" to "laugh", "defeat" to "fail", "applaud" to "applause",
        "clap" to "applause", "boom" to "rimshot", "flourish" to "tada", "swoosh" to "whoosh",
        "bingo" to "correct", "yay" to "cheer", "yes" to "correct", "no" to "wrong", "uh" to "fail", "ah" to "fart",
        "bong" to "clock", "ding" to "tick", "doorbell" to "door_open", "knock" to "door_close",
        "fanfare" to "tada", "trumpet" to "tada", "revveal" to "suspense",
        "chime" to "correct_alt",
    )

    /** An effect tag: group 1 is the name, group 2 the optional length in seconds. */
    private val TAG = Regex("\\[(?:sfx|animal):([^\\]:]+)(?::(\\d+))?\\]")

    val CLOCKS: Set<String> = setOf("clock", "tick")

    var SCENES: List<String> = AMBIENCES
        private set
    var EFFECTS: List<String> = USES.keys.toList()
        private set

    /** Offline scene name the model's [amb:NAME] resolves to, or null. */
    fun scene(name: String): String? {
        // The "amb_" prefix is stripped, so [amb:amb_rain] and [amb:rain] resolve the same.
        val n = name.trim().lowercase().replace(' ', '_').replace('-', '_').removePrefix("amb_")
        // Stop words are checked before the scene list and resolve to the "off" sentinel.
        if (n in setOf("off", "stop", "none", "silence", "وقف", "طفي")) return "off"
        return if (n in SCENES) n else SCENE_ALIASES[n]
    }

    /** Restrict to effects actually bundled so a missing file can never be named. */
    fun restrictTo(available: Collection<String>) {
        val a = available.toSet()
        // filter keeps the USES order, so the catalogue follows it.
        EFFECTS = USES.keys.filter { it in a }
        SCENES = AMBIENCES.filter { "amb_$it" in a }
    }

    @Volatile private var inited = false

    /** Scans assets/sfx once: every ".ogg" file named "<id>_<suffix>.ogg" makes <id> available. */
    fun ensure(c: Context) {
        // The flag is set before the scan, so the scan is never retried. If the scan throws, the
        // unrestricted lists stay in place.
        if (inited) return
        inited = true
        try {
            // A missing or empty folder restricts to an empty set, leaving no effects and no
            // scenes.
            val files = (c.assets.list("sfx") ?: arrayOf()).filter { it.endsWith(".ogg") }
            // The id is everything before the last underscore: "door_open_2.ogg" gives
            // "door_open", and "amb_rain_1.ogg" gives "amb_rain", which SCENES matches as
            // "amb_<scene>". A name with no underscore is kept whole.
            restrictTo(files.map { it.removeSuffix(".ogg").substringBeforeLast('_') }.toSet())
        } catch (e: Exception) {
        }
    }

    /** Resolve a [sfx:NAME] token STRICTLY: exact effect id or an alias, plus an OPTIONAL length in
     *  seconds for loop effects - [sfx:tick:90]. No fuzzy guessing. */
    fun parse(token: String): Pair<String, Int> {
        val parts = token.split(':')
        // An unknown name returns ("", 0), which split() treats as no effect.
        val id = of(parts[0]) ?: return "" to 0
        // Only the seconds part is read, clamped to 1..120 for tick and 1..60 otherwise; "0"
        // becomes 1. Non-loop effects always get 0.
        val sec = parts.getOrNull(1)?.trim()?.toIntOrNull()
            ?.coerceIn(1, if (id == "tick") 120 else 60) ?: 0
        return id to if (id in LOOPS) sec else 0
    }

    /** Canonical token to store for (id, seconds). */
    fun token(id: String, sec: Int): String = if (sec > 0 && id in LOOPS) "$id:$sec" else id

    /** The user NAMED an effect or animal in what they said ("say bird", "dog bark", "bark like a dog").
     *  STRICT, no fuzzy: the id's own words - or an exact ALIASES entry pointing at it - must appear as
     *  a whole sequence of words in the transcript. Multi-word ids match as a sequence. */
    fun namedIn(id: String, text: String): Boolean {
        // The padding spaces let " $w " match whole words at either end. For example, "Bark like a
        // dog!" becomes " bark like a dog ".
        val words = " " + Cues.norm(text).lowercase().replace(Regex("[^\\p{L}\\p{N} ]"), " ")
            .replace(Regex("\\s+"), " ").trim() + " "
        return listOf(id).plus(ALIASES.filterValues { it == id }.keys).any { a ->
            val w = Cues.norm(a.replace('_', ' ')).lowercase().trim()
            // The three-letter minimum keeps the two-letter aliases "no", "uh" and "ah" from ever
            // counting as a named effect, while "yes" (three letters) still counts.
            w.length >= 3 && " $w " in words
        }
    }

    /** Canonical effect id for a [sfx:NAME] tag, or null when it names nothing STRICTLY (exact id,
     *  with spaces and hyphens read as underscores, or an alias). */
    fun of(name: String): String? {
        val n = name.trim().lowercase().replace(' ', '_').replace('-', '_')
        if (n in EFFECTS) return n
        val aliased = ALIASES[n]
        // An alias counts only when its target effect is available.
        if (aliased != null && aliased in EFFECTS) return aliased
        return null
    }

    /** Split a model reply into the speakable text and the sanitized [sfx:NAME] tags, in order. ONLY
     *  real effect names survive, capped at 4. */
    fun split(text0: String): Pair<String, List<String>> {
        val text = LtReact.stripMood(text0)
        val fx1 = TAG.findAll(text).mapNotNull { m -> parse(m.groupValues[1]).first.takeIf { it.isNotEmpty() } }
            .distinctBy { it }.take(4).toList()
        // Every tag is removed from the text, including invalid ones and those past the cap of 4.
        var clean = TAG.replace(text, "")
        clean = clean.replace(Regex("[ \\t]{2,}"), " ").replace(Regex("\\s+([.!?،؟])"), "$1").trim()
        return clean to fx1
    }

    /** Effects with spelled-out meanings in the compact catalogue: the first 45 effects plus the
     *  rps_ ones. */
    val DESCRIBED: Set<String>
        get() = (USES.keys.take(45) + USES.keys.filter { it.startsWith("rps_") }).toSet()

    /** Catalogue for the tool description. [compact]: meanings for the described effects only, the
     *  rest listed by id. */
    fun catalogue(compact: Boolean): String = if (!compact)
        EFFECTS.joinToString("; ") { "[sfx:$it] ${USES[it]}" } else {
        val d = DESCRIBED
        val described = EFFECTS.filter { it in d }
            .joinToString("; ") { "[sfx:$it] ${USES[it]}" }
        val rest = EFFECTS.filter { it !in d }.joinToString(", ")
        "$described. Also by name (sounds like their id): $rest" }

    fun prompt(on: Boolean, tags: Boolean = true, compact: Boolean = false): String = if (!on) "" else buildString {
        if (tags) append("- MOOD TAG: when your reply tells a joke, shares his joy or comforts his sadness, put ONE tag [mood:funny], [mood:happy], [mood:sad] or [mood:hype] at its start (never spoken; the app plays the matching sound). Not on ordinary replies. When the user calls someone (or you) an animal as a joke or insult (e.g. 'you are a dog', 'enta 7mar' in Gulf Arabic), or you joke back with an animal, put [animal:dog] / [animal:donkey] / [animal:cat] ... (English animal name) once: the app plays that animal's real sound.\n")
        append("- SOUND EFFECTS ARE ON. Use them only when the moment CLEARLY calls for one: a real joke (his request or his joke), his laughter, a game / quiz moment (start, right, wrong, win, lose), a story he asked for, his happy or sad news, or when he calls you an animal. NEVER for greetings, mic checks or meta talk («تسمعني؟», «هلا», «وش», 'can you hear me'), short questions, plain answers or phone commands; the app refuses effects that do not fit. An effect can go ANYWHERE in the reply - at the start, in the middle or at the end - exactly at the moment it belongs: suspense or question BEFORE a riddle, drumroll right before a reveal, door_open when a story enters a room, laugh or rimshot right AFTER a punchline (never before the joke is told), rps_ effect right after revealing both hands then win or lose, correct / wrong right after judging an answer, applause after congratulations, gasp after a surprising fact. ")
        append(if (tags) "Write the tag [sfx:NAME] inside your reply EXACTLY where it should sound (it may be the very first thing, between sentences, or last). The tag is removed from the text and the effect plays at that point of your speech (the play_sound_effect tool works too, but tags are placed more exactly). "
               else "Call the play_sound_effect tool EXACTLY at the moment it should sound: you may call it before you start talking (suspense before a riddle), between sentences (after the punchline, then keep talking) or at the end. It plays at that point of your speech (do not just imagine it: no call = no sound). Never say its name aloud. ")
        // Only loop effects that are available are listed.
        append("Effects with seconds (${LOOPS.filter { it in EFFECTS }.joinToString(", ")}) take a length: ${if (tags) "[sfx:tick:3]" else "seconds=3"}; tick ends with a ding (for ANY game or answer time limit call start_timer instead - it is required). ")
        append("Available effects and when to use them: ${catalogue(compact)}. ")
        append("React to the USER's words too, not only yours: when HE tells a joke, laugh (laugh / crowd_laugh / rimshot) at the very start of your reply; when he tells you he won or passed, cheer or applause; happy news, applause or tada; sad news, no funny effect (a soft sad or sigh at most) and a kind tone. Never write laughter (هههه / haha) in a reply that is not a joke. The app may already have played that reaction the moment he finished (it never plays twice), so do not apologize or mention it. ")
        append("Never describe the effect in words, no effects for phone commands or plain factual answers, at most 4 per reply.")
    }

    /** Tidy a stretch of speech left behind by the tag-stripping: collapse the doubled spaces and pull
     *  punctuation back against its word. */
    private fun clean(t: String): String =
        t.replace(Regex("[ \\t]{2,}"), " ").replace(Regex("\\s+([.!?،؟])"), "$1").trim()

    /** Parse a reply into ordered speak/effect segments (tags keep their position). */
    fun segments(text0: String): List<Seg> {
        val text = LtReact.stripMood(text0)
        val out = ArrayList<Seg>(); val fired = HashSet<String>()
        var pos = 0; var buf = StringBuilder()
        for (m in TAG.findAll(text)) {
            buf.append(text, pos, m.range.first); pos = m.range.last + 1
            // pos has already moved past the tag, so an unknown tag is removed from the speech
            // without cutting a segment.
            val id = of(m.groupValues[1]) ?: continue       // unknown/invalid tag -> no sound, drop it
            // A repeated effect, or any effect after the fourth, adds no segment. Its tag is still
            // removed, and the text around it runs on into the next segment.
            if (id !in fired && fired.size < 4) {
                fired.add(id)
                // Seconds are clamped to 1..120 for tick and 1..60 otherwise here. token() keeps them only for LOOPS effects:
                // "tick:90" stays "tick:90", and "laugh:5" becomes "laugh".
                out.add(Seg(clean(buf.toString()), token(id, m.groupValues[2].toIntOrNull()?.coerceIn(1, if (id == "tick") 120 else 60) ?: 0))); buf = StringBuilder()
            }
        }
        buf.append(text, pos, text.length)
        val tail = clean(buf.toString())
        // A tail is added when it has text, or when no effect fired, so a reply with no tags still
        // yields one speak segment.
        if (tail.isNotEmpty() || out.isEmpty()) out.add(Seg(tail, null))
        // Segments with neither text nor effect are dropped. A leading effect with empty text
        // stays, so it plays before any speech.
        return out.filter { it.text.isNotEmpty() || it.fx != null }.ifEmpty { listOf(Seg("", null)) }
    }
}

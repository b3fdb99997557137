package com.privarix.app.lightning

object LtSfx {

    /** Split a token "name" or "name:3" into its name and repeat count (1 when absent). */
    fun parse(token: String): Pair<String, Int> = if (":" in token) token.substringBefore(':') to (token.substringAfter(':').toIntOrNull() ?: 1) else token to 1

    class LiveQueue {
        private val q = mutableListOf<String>()
        // At most two pending cues, and only one per effect name.
        @Synchronized fun add(id: String) { if (q.none { it.substringBefore(':') == id.substringBefore(':') } && q.size < 2) q.add(id) }
        @Synchronized fun clear() = q.clear()
        @Synchronized fun has(id: String) = q.any { it.substringBefore(':') == id.substringBefore(':') }
        @Synchronized fun size() = q.size

        /** Schedule every pending cue back-to-back after the remaining audio
         *  (clamped to 20 s) plus a short gap: returns (delay_ms_from_now, token)
         *  pairs and empties the queue. */
        @Synchronized fun due(remainingAudioMs: Long): List<Pair<Long, String>> {
            var t = 250L + remainingAudioMs.coerceIn(0L, 20_000L)
            // Each cue takes its repeat count in seconds plus 1600 ms. With 3000 ms of audio left,
            // "footsteps_wood:3" starts at 3250 and the next token at 3250 + 3000 + 1600 = 7850.
            val out = q.map { tok -> (t to tok).also { t += parse(tok).second.toLong() * 1000L + 1600L } }
            q.clear(); return out
        }

        companion object { const val GAP = 250L }
    }

    interface Out {
        fun play(name: String, sec: Int): Long
        fun stop()
        fun busy(): Boolean
    }

    /** Detects spoken cues in streamed narration text and turns them into effect ids. */
    class Cues(private val heard: () -> String = { "" }) {
        // scanned returns to 0 together with the cleared text, so the next feed scans from the
        // start.
        fun reset() { said.setLength(0); fired.clear(); pos.clear(); scanned = 0; prev=""; lastSec=null }
        /** Text position recorded for a story effect `id`, if any. */
        fun posOf(id: String) = pos[id]

        /** Effect ids already emitted, without ambience, the story end marker
         *  or repeat counts. */
        fun fired() = fired.filter { !it.startsWith("amb:") && it != "story_end" }.map { it.substringBefore(':') }.toSet()
        private val said = StringBuilder()
        private var scanned = 0
        private var prev = ""   // cross-chunk sentence continuity
        private var lastSec: Int? = null   // last narrated number of seconds

        /** Ids already fired this session — line-by-line detector guard. */
        private val fired = LinkedHashSet<String>()

        /** text position just after which each story effect was detected. */
        private val pos = HashMap<String, Int>()

        /** Feed the AI's streaming text; returns the cue ids of newly completed sentences. */
        fun feed(t: String): List<String> { said.append(t); return scan(false) }

        /** Call at turn end: scans the tail and may add a laugh after a joke. */
        fun end(): List<String> {
            val out = scan(true).toMutableList()
            // With the default heard, this is empty, so only joke phrasing in the narration can
            // trigger the laugh.
            val h = norm(heard())
            val all = norm(said.toString())
            // A joke was asked for or told: close with a laugh, unless few cues are
            // left, a laugh already fired, or the narration ends in a question or riddle.
            if (fired.size < 3 && "laugh" !in fired() && all.isNotBlank() &&
                (JOKE_ASK.containsMatchIn(h) || JOKE_SAID.containsMatchIn(all)) &&
                !LtFxGate.endsWithQuestion(said.toString()) &&
                !LtFxGate.RIDDLE.containsMatchIn(all)) {
                out += add("laugh")
            }
            return out.filter { it.isNotEmpty() }
        }

        private fun add(id: String): String {
            // Per-session cap, higher while a story runs; ticks, ambience and the
            // story end do not count. Each effect name fires only once.
            val cap = if (LtStory.on) 7 else 3
            // Ticks, ambience and the story end are left out of the cap count.
            val nonTick = fired.count { !it.startsWith("tick") && !it.startsWith("amb:") && it != "story_end" }
            // A rejected id comes back as an empty string, and callers drop it. The name before
            // ':' is what must be unique, so "footsteps_wood:3" blocks "footsteps_wood:5".
            return if (nonTick < cap && id.substringBefore(':') !in fired()) { fired += id; id } else ""
        }

        private fun scan(final: Boolean): List<String> {
            val out = mutableListOf<String>()
            while (scanned < said.length) {
                val m = END.find(said, scanned)
                // With no sentence end yet, a non-final scan stops here and leaves the partial
                // sentence for a later feed. The final scan takes everything that is left.
                val end = if (m != null) m.range.last + 1 else { if (final) said.length else break }
                val start0 = scanned
                // scanned moves past the sentence before detection runs, so each sentence is
                // scanned only once.
                val s = norm(said.substring(scanned, end)); scanned = end
                // detect over the previous sentence too, so a cue split across
                // sentences is still seen
                val detectionText = "$prev $s"

                // The previous sentence is scanned again here, so its cues come back. add drops
                // them because it admits each effect name only once.
                for (id in sentence(detectionText)) add(id).let { if (it.isNotEmpty()) { out += it } }

                if (LtStory.on) {
                    // Ambience skips add, so it is not capped. Each scene still sounds only once
                    // per session.
                    LtStory.scene(s)?.let { sc -> val k = "amb:$sc"; if (k !in fired) { fired += k; out += k } }
                    // The recorded position is the start of this sentence in said plus the word
                    // offset plus one.
                    for ((wi, id) in LtStory.effectsAt(s)) add(id).let { if (it.isNotEmpty()) { out += it; pos[id] = start0 + wi + 1 } }
                    if (LtStory.ends(s) && "story_end" !in fired) { fired += "story_end"; out += "story_end" }
                }

                // Countdowns: track narrated seconds and fire one tick rhythm,
                // only while no tick has gone out this session.
                LtCountdown.seconds(s)?.let { lastSec = it }
                // After any tick has fired, countdowns are no longer detected, although lastSec
                // keeps updating.
                if (fired.none { it.startsWith("tick") }) {
                    val done = lastSec
                    // the sentence first, then the whole text so far
                    val max = LtCountdown.detect(s, done)
                        ?: LtCountdown.sequence(norm(said.substring(0, end)))
                    // The count is clamped to 2..120, so 300 gives "tick:120" and 1 gives
                    // "tick:2".
                    if (max != null) { val id = "tick:${max.coerceIn(2, 120)}"; fired += id; out += id }
                }
                prev = s
            }
            // In story mode also scan the unfinished tail up to its last complete word.
            if (!final && LtStory.on && scanned < said.length) {
                val tail = said.substring(scanned)
                // cut at the last space: the tail may END mid-word, and a
                // cue must never fire on half a token
                val cut = tail.lastIndexOf(' ')
                // When the tail has no space past its first character, it holds no complete word
                // yet and is skipped. scanned does not move, so the same tail is scanned again
                // once its sentence completes, and fired stops the repeats.
                if (cut > 0) {
                    val s = norm(tail.substring(0, cut + 1))
                    LtStory.scene(s)?.let { sc -> val k="amb:$sc"; if (k !in fired) { fired += k; out += k } }
                    for ((wi, id) in LtStory.effectsAt(s)) add(id).let { if (it.isNotEmpty()) { out += it; pos[id] = scanned + wi + 1 } }
                }
            }
            return out
        }

        companion object {
            private val ROCK = Regex("""\b(?:rock|rocks)\b|حجر|صخر""")
            private val PAPER = Regex("""\b(?:paper|papers)\b|ورقة|ورق""")
            private val SCIS = Regex("""\b(?:scissors|scissor)\b|مقص|مقص""")
            /** tie phrases for a single-move reveal. */
            private val TIE = Regex("""\b(?:again|tie|same|one more time)\b|تعادل|مرة ثانية|زي|انس""")
            /** phrases revealing the thrown moves. */
            private val RPS_REVEAL = Regex("""\b(?:i threw|i have|the beat)\b|تعلب مت|حطّين|راح تكبر|راح تخسر|حلوة""")

            private val YOU_WIN = Regex("""\byou (?:beat|win|won)\b|كسبت|خسرتني|برافو|يعيشك""")
            private val YOU_LOSE = Regex("""\bi (?:win|beat)\b|انا الفائز|انا اكسب""")
            private val CORRECT = Regex("""\b(?:correct|right|great job|bravo|braflo)\b|صح|ماشاء الله|يعطيك العافية|ممتاز|جها""")
            private val WRONG = Regex("""\b(?:wrong|try again|nope)\b|خطأ|حاول مرة|ياخلفي""")
            private val THINK = Regex("""\b(?:hmm|let me think)\b|خلني أفكر|نفكر|نشوف""")
            private val REVEAL = Regex("""\b(?:guess what|watch this|are you ready|here it comes)\b|شف حاجة|جاهز|خبرني""")

            private val CHAMPION = Regex("""\b(?:champion|number one|top of the charts)\b|بطل|ملك|حبايبي كلهم""")
            private val NEAR_MISS = Regex("""\b(?:so close|almost had)\b|قريب|ناقص بس""")
            private val DOOR_OPEN = Regex("""\b(?:door|opens?)\b|باب|الباب|يفتح""")
            private val DOOR_SHUT = Regex("""\b(?:shuts?|closes?)\b|يقفل|ان قلق""")
            private val WALK = Regex("""\b(?:walks?|steps?|approaches?)\b|يمشي|يقترب""")
            private val KNOCK = Regex("""\bknocks?\b|يخبط|خبط""")
            private val THUNDER = Regex("""\b(?:thunder|lightning)\b|رعد|برق""")
            private val CONGRATS = Regex("""\bcongratulations\b|مبروك""")
            /** joke request in what was heard from the user. */
            private val JOKE_ASK = Regex(
                // definition queries ("ماذا تعني النكتة؟") are NOT requests
                """(?:(?:^|[\s.؟?])(?:نكتت|نكتك|نكت)|جوك\b|\bjoke\b|\bfunny\b|يضحك|يضحاكون)(?!.{0,12}(?:ماذا|ما معنى|توضيح))"""
            )
            /** joke phrasing in the narration itself. */
            private val JOKE_SAID = Regex(
                // "انا بمزح معك" is an admission from the AI, not a request
                "(?<!\u0627\u0646)(?<!\u0623\u0646)(?<!\u0625\u0646)(?<!\u0627\u0646\u064a)(?<!\u0627\u0646\u0627) \u0628\u0645\u0632\u062d \u0645\u0639\u0643" +
                "|(?:^|[\\s.\\u061f?!،])(?:النكتة|نكتة|جوكر):?[\\s.\\u061f?!]*$" +
                "|\\bthe joke\\b[\\s.?!]*$" +
                "|\\b(?:tell|send|give|hit) me a? ?(?:joke|funny)\\b" +
                "|(?:^|[\\s.\\u061f?!،])(?:حط|جيب|by3ed|b30ed|3ateeni|حكيلي|اعطيني|احكيلي|اعملى|عملي)\\S{0,8}(?: *\\u0646\\u0643\\s*\\u0627\\u062a)" +
                "|\\b(?:hit|tell|give) me (?:another|one more)? ?(?:joke|funny)\\b"
            )
            /** sentence end: punctuation followed by whitespace or the end. */
            private val END = Regex("""[.!?؟,،](?=\s|$)""")

            /** Map one sentence to the game and scene cue ids it voices. */
            fun sentence(s: String): List<String> {
                val out = mutableListOf<String>()
                val r = ROCK.containsMatchIn(s); val p = PAPER.containsMatchIn(s); val sc = SCIS.containsMatchIn(s)
                val n = listOf(r, p, sc).count { it }
                // A single move with no tie phrase adds nothing. When all three moves appear, the
                // first matching pair below wins.
                if (n >= 1 && RPS_REVEAL.containsMatchIn(s)) when {
                    n >= 2 && r && p -> out += "rps_rock_paper"
                    n >= 2 && sc && p -> out += "rps_scissors"
                    n >= 2 && r && sc -> out += "rps_rock_scissors"
                    n == 1 && TIE.containsMatchIn(s) -> out += if (r) "rps_rock_rock" else if (p) "rps_paper_paper" else "rps_scissors_scissors"
                }
                when {
                    // Win is checked before lose, and correct before wrong, so a sentence gets at
                    // most one cue from each pair.
                    YOU_WIN.containsMatchIn(s) -> out += "win"
                    YOU_LOSE.containsMatchIn(s) -> out += "lose"
                }
                when {
                    CORRECT.containsMatchIn(s) -> out += "correct"
                    WRONG.containsMatchIn(s) -> out += "wrong"
                }
                // A congratulation that comes with a win gets no separate applause.
                if (CONGRATS.containsMatchIn(s) && out.none { it == "win" }) out += "applause"
                if (CHAMPION.containsMatchIn(s)) out += "crowd_cheer_big"
                // Scene cues apply only to sentences that produced no game cue, and only the first
                // matching scene fires.
                if (out.isEmpty()) when {
                    THINK.containsMatchIn(s) -> out += "hum_think"
                    REVEAL.containsMatchIn(s) -> out += "suspense_build"
                    NEAR_MISS.containsMatchIn(s) -> out += "crowd_aww"
                    DOOR_OPEN.containsMatchIn(s) -> out += "door_creak"
                    DOOR_SHUT.containsMatchIn(s) -> out += "door_close"
                    WALK.containsMatchIn(s) -> out += "footsteps_wood:3"
                    KNOCK.containsMatchIn(s) -> out += "door_knock"
                    THUNDER.containsMatchIn(s) -> out += "thunder_far"
                }
                return out
            }

            /** Lower-case and fold Arabic spelling variants onto one form: strip
             *  tashkeel and tatweel, unify alef variants, and map teh marbuta to
             *  heh and alef maksura to yeh. */
            fun norm(s: String): String = s.lowercase()
                .replace(Regex("[\u064B-\u0652\u0640]"), "")  // diacritics + tatweel
                .replace(Regex("[أإآ]"), "ا")
                .replace('ة', 'ه').replace('ى', 'ي')
        }
    }

}

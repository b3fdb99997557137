package com.privarix.app.lightning

/**
 * Emotion the USER expresses in their own words. LtReact distrusts the MODEL's emotion, but the
 * user's own words are a reliable cue: a joke the user tells, a win, good news, a birthday, a
 * cheer, sad news or a lost game map to the non-verbal sound that fits it.
 */
class LtUserCues {

    /**
     * Set by a joke announcement with a short tail. The next utterance of three or more words
     * consumes it, so a one- or two-word reply such as "ok" keeps it armed.
     */
    private var jokeArmed = false

    fun reset() { jokeArmed = false }

    /** The non-verbal sound this utterance asks for, or null. A joke announcement with a short
     *  tail arms the next utterance as the joke itself; a long enough joke gets a laugh. */
    fun utterance(raw: String): String? {
        val clean = LtSfx.Cues.norm(raw).trim()
        if (clean.isBlank()) return null
        // Counted on the cleaned text before the meta check, and shared by both joke paths below.
        val words = clean.split("\\s+".toRegex()).size
        // A question/request word is not an emotion report: "كيف اضحك"/"ماذا يضحكك" must
        // not be able to trigger laughter
        if (LtReact.isMeta(raw)) return null
        // a joke announcement beats anything else in the line
        JOKE_INTRO.find(clean)?.let { m ->   // shortcut when all of it rides in one utterance
            val after = clean.substring(m.range.last + 1).trim()
            val tail = after.split("\\s+".toRegex()).filter { it.isNotBlank() }.size
            // Six or more words after the intro mean the joke came in the same line, so "عندي
            // نكته" followed by a six-word tail laughs at once. A shorter tail waits for the next
            // utterance.
            return if (tail >= 6) { jokeArmed = false; "laugh" }
            else { jokeArmed = true; null }
        }
        // Three or four words disarm without a sound. Five or more are taken as the joke itself
        // and get a laugh.
        if (jokeArmed && words >= 3) {
            jokeArmed = false
            return if (words >= 5) "laugh" else null
        }
        // JOKE_OPEN is anchored at the start, so the opener must lead the line, and the line needs
        // at least six words.
        if (JOKE_OPEN.containsMatchIn(clean) && words >= 6) return "laugh"   // the joke itself
        // This runs after the joke checks, so the question test only guards the emotion cues
        // below.
        if (LtReact.isQuestion(raw)) return null
        // The first match wins and SAD is tested first, so a line that reports both a win and a
        // death plays "sad".
        val name =
            when {
                SAD.containsMatchIn(clean) -> "sad"
                WIN.containsMatchIn(clean) -> "cheer"
                GOOD_NEWS.containsMatchIn(clean) -> "applause"
                BIRTHDAY.containsMatchIn(clean) -> "party_horn"
                CHEER.containsMatchIn(clean) -> "cheer_small"
                GAME_LOST.containsMatchIn(clean) -> "crowd_aww"
                else -> null
            } ?: return null
        return name
    }

    companion object {
        // the user announcing a joke
        private val JOKE_INTRO =
            Regex(
                "((بقول|ابي اقول|راح اقول|خلني اقول|اقول|اقولك|عندي|اسمع|تبي|تبغى|ابغى اقول|بغيت اقول)" +
                    "( لك| لكم)? (هذي |ذي |وحده |وحد )?نكت(ه|ي))" +
                    "|let me tell you a joke|i (have|got) a joke|wanna hear a joke|want to hear a joke" +
                    "|here'?s a joke|listen to this joke",
            )
        // typical joke openers
        private val JOKE_OPEN =
            Regex(
                "^(مره|مرّه) (واحد|وحده|في واحد|كان في|محشش|بخيل|غبي|صعيدي|مدرس|طالب)" +
                    "|^(a|this) (guy|man|horse) walks into|^so a (guy|man) ",
            )
        private val USER_LAUGH = Regex("هه+|هاها|haha|lol")
        private val WIN =
            Regex(
                "^(انا )?(فزت|ربحت|نجحت|غلبتك|كسبت)|\\bانا فزت|نجحت في|تخرجت|توظفت|حصلت الوظيفه" +
                    "|\\bi (won|win|passed|got the job)\\b|i beat you|we won",
            )
        private val GOOD_NEWS =
            Regex(
                "(تزوجت|خطبت|انقبلت|ترقيت|جاني ولد|جاتني بنت|اشتريت (سياره|بيت))" +
                    "|i got (married|engaged|promoted|accepted)",
            )
        private val BIRTHDAY = Regex("عيد ميلادي|اليوم ميلادي|my birthday|it'?s my birthday")
        private val CHEER = Regex("^(يس+|ياي+|ييي+|هيي+|يا سلام|وناسه|yes+|yay+|woo+|let'?s go+|wohoo+)\\b")
        private val SAD =
            Regex(
                "(توفي|توفت|توفى|مات (ابوي|جدي|خالي|عمي|صديقي|ربعي)|ماتت|الله يرحم|انا حزين" +
                    "|انا زعلان|متضايق|خبر حزين|انفصلت|passed away|\\bdied\\b|i'?m (so )?sad|sad news|i'?m depressed)",
            )
        private val GAME_LOST = Regex("^(انا )?(خسرت|خربت)|^i lost\\b|^oh no\\b|^يا خساره")
    }
}

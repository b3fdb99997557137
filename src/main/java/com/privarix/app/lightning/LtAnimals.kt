package com.privarix.app.lightning

import java.util.Locale

/**
 * LtAnimals — offline detection of which animal the user named, mapped to an
 * SFX id. Pure Kotlin, no Android coupling.
 */
object LtAnimals {

    // spoken-word pattern (Arabic + English, regex alternation) -> SFX id
    val WORDS: List<Pair<String, String>> = listOf(
        "كلب|كلبه|جرو|جروه|كليب|chien|dog|puppy|doggy" to "dog",
        "قط|قطو|قطوه|قطه|بسه|بسيس|بسوه|هر|هره|cat|kitty|pussycat" to "cat",
        "حمار|حماره|جحش|حمير|بغل|بغله|donkey|ass|jackass|mule|burro" to "donkey",
        "بقره|بقر|ثور|cow|bull" to "cow",
        "خروف|خاروف|نعجه|غنم|طلي|sheep|lamb" to "sheep",
        "تيس|عنز|عنزه|معزه|ماعز|goat" to "goat",
        "ديك|rooster" to "rooster",
        "دجاجه|ديايه|دياي|دجاج|chicken|hen" to "chicken",
        "اسد|lion" to "lion",
        "ذيب|ذئب|ديب|wolf" to "wolf",
        "بطه|بط|duck" to "duck",
        "ضفدع|ضفدعه|علجوم|frog|toad" to "frog",
        "حصان|خيل|فرس|horse|pony" to "horse_neigh",
        "جمل|ناقه|camel" to "camel",
        "قرد|قرده|سعدان|monkey|ape|baboon" to "monkey",
        "خنزير|pig|hog|swine" to "pig",
        "بومه|بوم|owl" to "owl",
        "غراب|crow|raven" to "crow",
        "نمر|tiger" to "tiger_growl",
        "دب|دبه|bear" to "bear_growl",
        "فيل|فيله|elephant" to "elephant",
        "حمامه|pigeon" to "pigeon_coo",
        "ثعبان|حيه|افعى|snake" to "snake_hiss",
        "ببغاء|ببغا|درره|parrot" to "parrot",
        "ذبانه|ذبابه|ذباب|fly" to "fly_buzz",
        "بعوضه|ناموسه|ناموس|mosquito" to "mosquito",
        "نحله|bee" to "bee",
        "تمساح|تماسيح|تمسوح|crocodile|crocodiles|croc" to "crocodile",
        "قاطور|قواطير|اليغيتور|اليغاتور|اليجاتور|اليجيتور|الليغيتور|الليجاتور|alligator|alligators|gator" to "alligator",
        "اوركا|orca" to "orca",
        "بطريق|penguin" to "penguin",
        "طوقان|toucan" to "toucan",
        "وزغ|وزغه|بريص|gecko|lizard" to "gecko",
        "صقر|شاهين|hawk|falcon" to "hawk",
        "بايسون|جاموس|bison|buffalo" to "bison",
        "زيز|زوز|cicada" to "cicada",
        "kookaburra" to "kookaburra",
        "فار|فأر|mouse" to "mouse_squeak",
        "ضبع|ضباع|hyena|hyenas" to "hyena",
        "طاووس|طاؤوس|peacock|peafowl" to "peacock",
        "elk|stag" to "elk", "شمبانزي|شمبانزى|chimp|chimpanzee" to "chimp",
        "جيبون|gibbon|siamang" to "siamang", "howler" to "howler_monkey",
        "باندا|panda" to "panda", "جاكوار|جاغوار|jaguar" to "jaguar",
        "كركي" to "crane", "بجعه|بجع|swan" to "black_swan", "grizzly" to "grizzly",
        "عقعق|magpie" to "magpie", "كوكاتو|cockatoo" to "cockatoo",
        "كاسواري|كسواري|كاسوار|كازواري|cassowary|cassowaries" to "cassowary",
        "هيبو|hippo|hippos|hippopotamus" to "hippo",
        "فلامنغو|فلامينغو|فلامنجو|فلامينجو|نحام|flamingo|flamingos" to "flamingo",
        "قيوط|كايوتي|كايوت|كويوت|coyote|coyotes" to "coyote",
        "ثعلب|ثعلبه|ثعالب|حصني|fox|foxes|vixen" to "red_fox",
        "kea" to "kea", "hornbill" to "hornbill", "ماكاو|مكاو|macaw|macaws" to "macaw",
        "كوالا|كواله|koala|koalas" to "koala",
        "هدهد|هداهد|hoopoe|hoopoes" to "hoopoe", "bellbird" to "bellbird",
        "بوتو|potoo" to "potoo", "موظ|moose" to "moose",
        "ليمور|ليمورات|lemur|lemurs" to "lemur", "lyrebird" to "lyrebird"
    )

    /**
     * Each pattern must cover the whole token, so "cats" does not match "cat" unless listed. Where
     * patterns overlap, the earlier entry's id wins.
     */
    private val STEMS: List<Pair<Regex, String>> = WORDS.map { (w, id) -> Regex("^(?:$w)$") to id }

    // address markers — an animal word counts only when one of these precedes it
    private val ADDRESS = setOf("انت", "انتي", "انتى", "انتو", "انتم", "يا", "ياا", "شكلك", "وجهك", "صوتك", "ريحتك", "كانك", "كأنك", "زي", "مثل", "شبه", "تشبه", "صرت", "صاير", "طلعت", "طالع", "هو", "هي", "ولد", "بنت", "you", "you're", "youre", "ur", "u")
    // negation markers — "not a donkey" must NOT count as calling someone one
    private val NEG = setOf("مو", "مب", "مش", "ما", "مانت", "مانك", "لست", "ليس", "مهوب", "not", "never", "isn't", "aren't", "no", "ain't", "don't")

    /**
     * Matches tags such as "[animal: dog]" in any case. The id is 2 to 16 ASCII letters or
     * underscores, so Arabic names never come through a tag.
     */
    private val TAG = Regex("\\[\\s*animal\\s*:\\s*([a-z_]{2,16})\\s*]", RegexOption.IGNORE_CASE)

    val IDS: Set<String> = WORDS.map { it.second }.toSet()

    /**
     * Punctuation becomes spaces, but the apostrophe is kept so "you're" stays one token. The
     * WORDS patterns are written in this normalized form, e.g. ة becomes ه, so "بقرة" matches
     * "بقره".
     */
    private fun norm(t: String): List<String> =
        t.lowercase()
            .replace(Regex("[\u064B-\u0652\u0640]"), "")           // tashkeel + tatweel
            .replace(Regex("[أإآ]"), "ا").replace('ة', 'ه').replace('ى', 'ي')
            .replace(Regex("[^\\p{L}\\p{N}' ]"), " ")
            .split(Regex("\\s+")).filter { it.isNotBlank() }

    /** The SFX id if [w0] is (a spelling of) an animal word, else null. Strips the
     *  common Arabic affixes (و/يا prefix, ال/ك), so "والحمار" matches "حمار". */
    fun animalOf(w0: String): String? {
        // Builds up to nine spellings, e.g. "والحمار" gives "الحمار" and then "حمار". The
        // unstripped word is tried first.
        val cands = listOf(w0, w0.removePrefix("و"), w0.removePrefix("يا"))
            .flatMap { listOf(it, it.removePrefix("ال"), it.removePrefix("ك").removePrefix("ال")) }.distinct()
        for (w in cands) {
            // Candidates shorter than two characters are skipped, whatever stripping left of them.
            for ((re, id) in STEMS) if (w.length >= 2 && re.matches(w)) return id
        }
        return null
    }

    /** The animal the user named, addressed at someone and not negated, else null. */
    fun fromUser(t: String): String? {
        val w = norm(t)
        if (w.isEmpty()) return null
        for (i in w.indices) {
            val id = animalOf(w[i]) ?: continue
            // Looks at up to three words before the animal. The first word of the text has no
            // window, so it never counts as addressed.
            val before = w.subList(maxOf(0, i - 3), i)
            // A word with a fused يا prefix (e.g. "ياحمار") is already addressed;
            // otherwise an address marker must come shortly before it.
            val hasVocative = if (!w[i].startsWith("يا") || w[i].length <= 3)
                before.any { it in ADDRESS }
            else true
            val addressed = hasVocative
            if (!addressed) continue
            // The negation window is only the two words before the animal. So "not you donkey" is
            // negated, while "not ... ... you donkey" is not.
            val negated = w.subList(maxOf(0, i - 2), i).any { it in NEG }
            // The first animal that is addressed and not negated is returned. A negated one lets
            // later words still match.
            if (!negated) return id
        }
        return null
    }

    /** The animal id named by an `[animal:...]` tag in [reply], else null. */
    fun fromTag(reply: String): String? {
        // Only the first tag is read.
        val x = TAG.find(reply)?.groupValues?.get(1)?.lowercase() ?: return null
        // Unknown ids are treated as spoken words, so "[animal:horse]" yields "horse_neigh".
        return if (IDS.contains(x)) x else animalOf(x)
    }

    /** Removes every animal tag from [t]. */
    fun strip(t: String): String = TAG.replace(t, "")
}

/*
 * Splits story text into narrator and character segments and gives each character a stable voice.
 * parse runs autoTag, which wraps quoted speech in voice tags when the text has none, then cuts
 * the text around each tag; kindOf infers each speaker's kind from the tag hint, the name and the
 * text just before the tag. Cast maps each keyOf name to one Voice, assigned per kind in
 * first-seen order. For live turns, liveSpans finds speaker spans by character offset, and
 * swapDecision and quietFrame turn offsets and audio frames into when and where to switch voices.
 * pickPhoneVoice and pickCloudVoice choose a gender-matched voice that differs from the
 * narrator's.
 */
package com.privarix.app.lightning

/**
 * لايتنينج كاست: يحوّل القصة إلى مقاطع بأصوات شخصيات مختلفة،
 * ويختار لكل شخصية صوتاً ونبرة بحسب نوعها.
 */
object LtCast {

    const val CHAR_FIRST_AUDIO_MS = 1500L
    const val LIVE_GAP_MS = 120L
    const val LOOKAHEAD_MS = 450L
    const val SWITCH_GAP_MS = 300L
    private const val Q = ""

    /** تعليمات تضاف للنموذج كي يضع كلام كل شخصية داخل وسم صوتها. */
    fun prompt(): String =
        "- CHARACTER VOICES (stories): put EVERY spoken line of a character inside a voice tag, the narration stays outside: قال محمد: [voice:char=محمد,kind=man]يا الربع تعالوا[/voice] فردت سارة: [voice:char=سارة,kind=girl]جاية![/voice]. kind is one of man, woman, boy, girl, old_man, old_woman. Use the same name spelling for a character the whole story. The tags are removed; each character speaks in its own voice. "

    /** وسم صوت شخصية:  [voice:char=ريم,kind=girl]أنا راجعة![/voice] */
    private val TAG = Regex("""\[voice:([^\]]*)\]([\s\S]*?)\[/voice\]""")
    /** أي وسوم صوتية يمكن فاتت شكلها — تُنظَّف من الظاهر دائماً. */
    private val ANY_TAG = Regex("""\[/?voice[^\]]*\]""")

    /**
     * Removes every opening or closing voice tag, then collapses runs of two or more spaces or
     * tabs into one space and trims; newlines are kept. For example "a  [voice:char=x]b[/voice]"
     * becomes "a b".
     */
    fun strip(t: String): String = ANY_TAG.replace(t, "").replace(Regex("[ \\t]{2,}"), " ").trim()

    /**
     * Narration segments have null char and kind; character segments carry the tag's name and the
     * inferred kind.
     */
    data class Seg(
        val text: String,
        val char: String? = null,
        val kind: Kind? = null,
    )

    enum class Kind { MAN, WOMAN, BOY, GIRL, OLD_MAN, OLD_WOMAN, NARRATOR }

    /** موضع متكلّم في النص: المدى والفعل والاسم. */
    internal class Hit(val range: IntRange, val verb: String, val name: String)

    /** يحلّل النص إلى مقاطع: نثر راوي + مقاطع شخصيات. */
    fun parse(text0: String): List<Seg> {
        /**
         * autoTag returns text that already contains tags unchanged, so automatic detection only
         * adds tags to untagged text.
         */
        val text = autoTag(text0)
        val out = mutableListOf<Seg>()
        var i = 0
        /**
         * TAG is non-greedy, so each opening tag pairs with the nearest closing tag; an opening
         * tag with no close does not match and stays in the narration text.
         */
        for (m in TAG.findAll(text)) {
            // Text between matches becomes a trimmed narrator segment; blank gaps are dropped.
            if (m.range.first > i) {
                val before = text.substring(i, m.range.first)
                if (before.isNotBlank()) out.add(Seg(before.trim()))
            }
            val attrs = attrs(m.groupValues[1])
            // Name lookup order is char, then name, then a bare unkeyed attribute, else "?". For
            // "[voice:ريم,kind=girl]" the bare part gives the name ريم and kind gives girl.
            val name = (attrs["char"] ?: attrs["name"] ?: attrs[""] ?: "?").trim()
            val body = m.groupValues[2].trim()
            // An empty tag body produces no segment. kindOf gets the 40 characters before the tag,
            // clamped at the text start, so a feminine verb just before a tag can decide the kind.
            if (body.isNotBlank()) out.add(Seg(body, name,
                kindOf(name, attrs["kind"] ?: attrs[""] ?: attrs["gender"] ?: attrs["type"],
                    text.substring(maxOf(0, m.range.first - 40), m.range.first))))
            // Resumes scanning after the closing tag so its text is not emitted again as
            // narration.
            i = m.range.last + 1
        }
        /**
         * Any text after the last tag becomes a final narrator segment.
         */
        if (i < text.length) {
            val rest = text.substring(i)
            if (rest.isNotBlank()) out.add(Seg(rest.trim()))
        }
        return out
    }

    /**
     * Splits on comma, Arabic comma or semicolon, and splits each part at its first '=' only, so
     * values may themselves contain '='. Keys are lowercased and values are stripped of quotes and
     * guillemets. Parts without '=' get the key ""; toMap keeps the last value for a repeated key.
     */
    private fun attrs(s: String): Map<String, String> = s.split(Regex("[,،;]"))
        .mapNotNull { part ->
            val kv = part.split(*charArrayOf('='), limit = 2)
            if (kv.size == 2) kv[0].trim().lowercase() to kv[1].trim().trim(*charArrayOf('"', '\'', '«', '»'))
            else part.takeIf { it.isNotBlank() }?.let { "" to it.trim() }
        }.toMap()

    /**
     * فصل تلقائي من دون وسوم: يكشف الأقوال قبل الكلام أو بعده ويضع حوله
     * وسم الشخصية. لو كان في النص وسوم يُترك كما هو.
     */
    fun autoTag(t: String): String {
        // Any tag in the text, even one tag, skips all four detection passes.
        if (t.contains("[voice:")) return t // الخطاب ضبط الوسوم بنفسه
        // Passes run in order: Arabic verb-first, Arabic quote-first, English quote-first, English
        // name-first. Each rewrite keeps only the quoted line and drops its quote marks, so a
        // later pass cannot match the same quote again. Example: قالت سارة «جاية!» becomes قالت
        // سارة: [voice:char=سارة]جاية![/voice].
        var r = SAY_AR.replace(t) {
            val (verb, name, line) = it.destructured
            "$verb $name: [voice:char=$name]$line[/voice]"
        }
        r = AFTER_AR.replace(r) {
            val (line, verb, name) = it.destructured
            "[voice:char=$name]$line[/voice] $verb $name"
        }
        r = AFTER_EN.replace(r) {
            val (line, verb, name) = it.destructured
            "[voice:char=$name]$line[/voice] $verb $name"
        }
        r = SAY_EN.replace(r) {
            val (name, verb, line) = it.destructured
            "$name $verb: [voice:char=$name]$line[/voice]"
        }
        return r
    }

    /**
     * Verbs of saying, each in feminine and masculine form; this alternation is shared by SAY_AR
     * and AFTER_AR.
     */
    private const val VERBS_AR = "قالت|قال|ردت|رد|صاحت|صاح|صرخت|صرخ|همست|همس|سألت|سأل|" +
        "نادت|نادى|أجابت|أجاب|ضحكت|ضحك|بكت|بكى|تمتمت|تمتم"

    /**
     * Captures the verb, a name of one or two words with no colon, comma or quote characters, an
     * optional separator, then 2 to 400 non-quote characters between quotes. The opening and
     * closing quote sets differ, so mixed pairs such as «…” also match.
     */
    private val SAY_AR = Regex("""($VERBS_AR)\s+([^\s:،,"«»“”]+(?: [^\s:،,"«»“”]+)?)\s*[:،,]?\s*["«“”„]([^"«»“”]{2,400})["»“”]""")

    // الاسم الإنجليزي أولاً: Name said: "...".
    private val SAY_EN = Regex("""\b([A-Z][a-z]+(?: [A-Z][a-z]+)?) (said|asked|shouted|replied|whispered|cried)[,:]?\s*["«“”„]([^"«»“”]{2,400})["»“”]""")

    /**
     * Here the name is a single word that stops at punctuation, whitespace or a quote.
     */
    private val AFTER_AR = Regex("""["«“”„]([^"«»“”]{2,400})["»“”][،,]?\s*($VERBS_AR)\s+([^\s.،,!؟:"«»“”]+)""")

    // الكلام أولاً ثم الفعل والاسم: "..." said Name.
    private val AFTER_EN = Regex("""["«“”„]([^"«»“”]{2,400})["»“”],?\s*(said|asked|shouted|replied|whispered|cried) ([A-Z][a-z]+)""")

    // طرق الكلام التي تأتي أحياناً بعد الاسم: «محمد بعزيمة: نعم» — تُقطع من الاسم.
    private val MANNER = Regex("^(ب|وب)(ال)?(عزيمه|فخر|حزن|خوف|غضب|سرعه|هدوء|حماس|فرح|صوت|حنان|ابتسامه|دهشه|قلق|ثقه|حيره|لهفه|عصبيه|براءه|حزم|رعب|همس|صراخ|فضول|اصرار|سعاده|استغراب|خجل|حب|ود|لطف|بكاء|ضحك|تعب|رجاء|صرامه|حسره)$|^(له|لها|لهم|فجاه|بعدين|وهو|وهي|بصوت)$")

    /** الكلمات قبل أول كلمة تصف طريقة الكلام. */
    fun cleanName(n0: String): String = n0.trim().split(Regex("\\s+"))
        .filter { it.isNotBlank() }
        .takeWhile { !MANNER.matches(LtSfx.Cues.norm(it)) }
        .joinToString(" ")

    private val INTRO = Regex("")
    private val PRE = Regex("")

    internal val NOT_NAMES = setOf("", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "")

    /** مقاطع الشخصيات في نص الدور الحي، من أنماط «الاسم + فعل القول». */
    fun liveSpans(t: String, prevName: (String) -> String? = { null }): List<Span> {
        // Returns BOY or GIRL instead of base when a pattern built around the escaped, normalized
        // name followed by a boy or girl word matches anywhere in the normalized turn text.
        // Escaping makes regex characters in a name match literally.
        fun ctxKind(tn: String, name: String, base: Kind): Kind {
            val n = Regex.escape(LtSfx.Cues.norm(name).removePrefix(""))
            return when {
                Regex("" + n + "" + n + """\s+(الصغير|الولد)""").containsMatchIn(tn) -> Kind.BOY
                Regex("" + n + "" + n + """\s+(الصغيره|البنت)""").containsMatchIn(tn) -> Kind.GIRL
                else -> base
            }
        }

        val out = mutableListOf<Span>()
        // PRE hits whose word starts with قال, is in NOT_NAMES, or is the pronoun هو or هي are
        // dropped; the rest become hits with the verb قال.
        val pre = PRE.findAll(t).filter {
            val w = it.groupValues[1]
            val wn = LtSfx.Cues.norm(w)
            !wn.startsWith("قال") && wn !in NOT_NAMES && wn != "هو" && wn != "هي"
        }.map { Hit(it.range, "قال", it.groupValues[1]) }
            .toList()
        // INTRO hits that start where a PRE hit starts are dropped so one speaker is not counted
        // twice; the rest are merged and sorted by offset.
        val ms = (pre + INTRO.findAll(t)
            .map { Hit(it.range, it.groupValues[2], it.groupValues[1]) }
            .filter { m -> pre.none { it.range.first == m.range.first } })
            .sortedBy { it.range.first }
        val tn = LtSfx.Cues.norm(t)
        // Last named speaker per gender (true means female), used to fill in later hits that have
        // no name.
        val lastBy = HashMap<Boolean, String>()
        for (idx in ms.indices) {
            val m = ms[idx]
            // A span's text begins right after the matched speaker phrase.
            val s = m.range.last + 1
            val nextIdx = if (idx + 1 < ms.size) ms[idx + 1].range.first else t.length
            val q = Regex("").find(t, s)?.range?.last?.plus(1)
            // The end is the closing match if it falls at or before the next hit; otherwise the
            // next hit's start. If this is the last hit and no closing match was found, the end is
            // -1 and the span stays open.
            val e = if (q != null && q <= nextIdx) q else if (idx + 1 < ms.size) nextIdx else -1
            var verb = m.verb
            // The name is cleaned of manner words and then cut to its first word, or its first two
            // words when the first word is in the listed set.
            var n = cleanName(m.name.trim())
            val w = n.split(Regex(""))
            n = if (w.size > 1 && LtSfx.Cues.norm(w[0]) in setOf("", "", "", "", "", "", "", "", "", ""))
                "${w[0]} ${w[1]}" else w[0]
            if (n.startsWith("") && n.length > 3 && LtSfx.Cues.norm(n).startsWith(""))
                n = ""
            val isFem = verb.endsWith("") || verb == ""
            // بلا اسم: المتكلّم السابق، ثم آخر اسم من نفس الجنس.
            if (n.isBlank() || n.length < 2) n = prevName(verb) ?: lastBy[isFem] ?: if (isFem) "she" else ""
            // A span whose known extent is blank is skipped; open spans are never skipped here.
            if (e >= 0 && t.substring(s, e).isBlank()) continue
            // If a feminine verb meets a name that kindOf reads as MAN, the name is re-read with
            // the hint "woman" before ctxKind refines it.
            val k = ctxKind(tn, n, kindOf(n, if (isFem && kindOf(n, null) == Kind.MAN) "woman" else null))
            // Records the speaker under the gender of the final kind; placeholder names are not
            // recorded.
            if (n != "she" && n != "") lastBy[k == Kind.WOMAN || k == Kind.GIRL || k == Kind.OLD_WOMAN] = n
            // Keeps -1 as the marker for an unknown end, which spanToSwap later excludes.
            out.add(Span(s, if (e >= 0) e else -1, n, k))
        }
        return out
    }

    /**
     * Cast keys voices by this value, so two spellings that normalize the same share one voice.
     */
    fun keyOf(name: String): String {
        val n = LtSfx.Cues.norm(name).trim().removePrefix("")
        return n.replace(Regex(""), "").replace(Regex(""), " ")
    }

    /** يحفظ لكل شخصية صوتاً ثابتاً يُوزَّع بحسب نوعها. */
    class Cast {
        /**
         * Insertion-ordered; its size at creation time becomes each Voice's idx.
         */
        private val voices = LinkedHashMap<String, Voice>()
        private val perKind = HashMap<Kind, Int>()

        /**
         * Synchronized because getOrPut and the per-kind counter update must happen together.
         * Example: the third WOMAN gets idx 2, pitch 1.38×1.08 ≈ 1.49, speed 1.04 and pool voice
         * Despina.
         */
        @Synchronized fun voiceFor(name: String, kind: Kind): Voice =
            voices.getOrPut(keyOf(name)) {
                // NARRATOR is treated as MAN, so the NARRATOR pitch and pool entries are not used
                // here.
                val base = if (kind == Kind.NARRATOR) Kind.MAN else kind
                val idx = perKind.getOrDefault(base, 0)
                perKind[base] = idx + 1
                val pool = GEMINI.getValue(base)
                Voice(name, base,
                    (PITCH.getValue(base) * VAR[idx % VAR.size]).coerceIn(0.6f, 1.9f),
                    SPEED.getValue(base), pool[idx % pool.size], voices.size)
            }

        /**
         * Clearing both maps restarts assignment, so the next story's first character of each kind
         * gets index 0 again.
         */
        @Synchronized fun clear() { voices.clear(); perKind.clear() }
        @Synchronized fun size() = voices.size
    }

    data class Voice(val name: String, val kind: Kind, val pitch: Float, val speed: Float, val gemini: String, val idx: Int = 0)

    /**
     * Base pitch per kind, scaled by VAR and clamped to 0.6–1.9 in voiceFor.
     */
    private val PITCH: Map<Kind, Float> = mapOf(Kind.MAN to 0.80f, Kind.WOMAN to 1.38f, Kind.BOY to 1.60f,
        Kind.GIRL to 1.70f, Kind.OLD_MAN to 0.72f, Kind.OLD_WOMAN to 1.12f, Kind.NARRATOR to 1.0f)
    private val SPEED: Map<Kind, Float> = mapOf(Kind.MAN to 0.96f, Kind.WOMAN to 1.04f, Kind.BOY to 1.12f,
        Kind.GIRL to 1.12f, Kind.OLD_MAN to 0.80f, Kind.OLD_WOMAN to 0.82f, Kind.NARRATOR to 1.0f)
    /**
     * Voice pools are cycled by a per-kind index. BOY and GIRL have only two entries each, so a
     * third girl reuses Leda, at VAR 1.08.
     */
    private val GEMINI: Map<Kind, List<String>> = mapOf(
        Kind.MAN to listOf("Charon", "Fenrir", "Orus", "Iapetus"),
        Kind.WOMAN to listOf("Kore", "Aoede", "Despina", "Callirrhoe"),
        Kind.BOY to listOf("Puck", ""),
        Kind.GIRL to listOf("Leda", "Laomedeia"),
        Kind.OLD_MAN to listOf("Algenib", "Rasalgethi"),
        Kind.OLD_WOMAN to listOf("Sulafat", "Vindemiatrix"),
        Kind.NARRATOR to listOf(""))
    /** تنويع طفيف داخل الجنس كي لا يكون الجميع «صوتاً واحداً». */
    private val VAR = floatArrayOf(1.00f, 0.92f, 1.08f, 0.96f)

    /**
     * Matches whole normalized feminine nouns, with or without ال, against the first word or the
     * full name.
     */
    private val F_NOUNS = Regex("^(ال)?(امراه|مره|فتاه|بنت|ام|امه|زوجه|زوجته|اخت|اخته|سيده|خالته|عمته|ملكه|اميره|معلمه|طبيبه|جاره|صديقه|ممرضه|ساحره)$")
    internal val F_NAMES = setOf("", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")
    private val M_END_EXCEPT = setOf("", "", "", "", "", "", "")

    /** نوع الشخصية: من التلميح أولاً، ثم من الاسم وما قبله في النص. */
    fun kindOf(name: String, hint: String?, before: String = ""): Kind {
        // Hints are lowercased and checked in this order: old man, old woman, girl, boy, woman,
        // man, narrator. Example: "grandmother" returns OLD_WOMAN; an unknown hint falls through
        // to the name rules.
        val h = hint?.lowercase()?.trim() ?: ""
        if (h.isNotEmpty()) {
            if (h in setOf("", "oldman", "grandpa", "grandfather", "old_male", "elder_man", "elder") ||
                h.contains("old") && h.contains("") && !h.contains("woman")) return Kind.OLD_MAN
            if (h in setOf("old_woman", "oldwoman", "grandma", "grandmother", "old_female") ||
                h.contains("old") && (h.contains("woman") || h.contains("female"))) return Kind.OLD_WOMAN
            if (h in setOf("girl", "daughter")) return Kind.GIRL
            if (h in setOf("boy", "", "", "", "")) return Kind.BOY
            if (h in setOf("", "female", "woman", "", "lady", "mother", "queen", "princess")) return Kind.WOMAN
            if (h in setOf("man", "male", "", "father", "king", "prince")) return Kind.MAN
            if (h == "narrator") return Kind.NARRATOR
        }
        // The first rule that matches wins, in this order: old woman, old man, girl, boy, female
        // titles, male titles, feminine nouns, known names, a trailing feminine verb in the
        // context, then a feminine word ending. MAN is the default.
        val n = LtSfx.Cues.norm(name).trim()
        val b = LtSfx.Cues.norm(before)
        val first = n.split(*charArrayOf(' ')).firstOrNull() ?: ""
        return when {
            Regex("^(ال)?(جده|يده|حبوبه|العجوز|عجوز)|grandma|granny|old woman").containsMatchIn(n) -> Kind.OLD_WOMAN
            Regex("""^(ال)?(جد|يد|شايب|الشيخ|شيخ)\b|grandpa|old man|^العم """).containsMatchIn(n) -> Kind.OLD_MAN
            Regex("^(ال)?(بنت|طفله|الصغيره)|little girl|^girl").containsMatchIn(n) -> Kind.GIRL
            Regex("^(ال)?(ولد|طفل|الصغير)|little boy|^boy").containsMatchIn(n) -> Kind.BOY
            Regex("^(ام|امه|الام|الملكه|الاميره|الساحره|خالته|عمته|المعلمه)|queen|princess|mother|mom|witch|lady|aunt").containsMatchIn(n) -> Kind.WOMAN
            Regex("^(ابو|ابوه|الاب|الملك|الامير|الساحر|المعلم|القبطان|الحارس|الصياد)|king|prince|father|dad|captain|wizard|uncle").containsMatchIn(n) -> Kind.MAN
            F_NOUNS.matches(first) || F_NOUNS.matches(n) -> Kind.WOMAN
            first in F_NAMES -> Kind.WOMAN
            // Only the last 25 normalized characters of context are checked, and \s*$ requires the
            // verb to end that context.
            Regex("""(قالت|ردت|صاحت|سالت|همست)\s*$|\bshe\b""").containsMatchIn(b.takeLast(25)) -> Kind.WOMAN
            first.length > 2 && (first.endsWith("") || first.endsWith("") || first.endsWith("")) &&
                first !in M_END_EXCEPT && !first.startsWith("") -> Kind.WOMAN
            else -> Kind.MAN
        }
    }

    /** جنس صوت الجهاز من اسمه: أنثى، ذكر، أو غير معروف. */
    fun voiceFemale(name: String): Boolean? {
        // Returns true, false or null for unknown; explicit markers such as "female", "woman",
        // "#f" or "_f" return true first.
        val n = name.lowercase()
        return when {
            Regex("""female|#f\b|_f\b|-f-|woman""").containsMatchIn(n) -> true
            Regex("").containsMatchIn(n) -> false
            !Regex("").containsMatchIn(n) -> if (Regex("").containsMatchIn(n)) false else null
            else -> true
        }
    }

    /** اختيار صوت محلي لشخصية بحسب جنسها، مع
     * تنويع الترتيب بحسب idx كي لا يكون الجميع صوتاً واحداً. */
    fun pickPhoneVoice(names: List<String>, narrator: String?, kind: Kind, idx: Int): String? {
        // Removes duplicates, then sorts voices with ar-, en- and es- prefixes first and then
        // alphabetically, so idx indexes a stable order.
        val fem = kind == Kind.WOMAN || kind == Kind.GIRL || kind == Kind.OLD_WOMAN
        val pool = names.distinct().sortedWith(compareBy({ v: String ->
            when { v.startsWith("ar-") -> 0; v.startsWith("en-") -> 1; v.startsWith("es-") -> 2; else -> 3 }
        }, { it }))
        fun pick(v: String) = v != narrator
        // The narrator's voice is never given to a character; returns null if it was the only
        // voice.
        val list = pool.filter(::pick)
        if (list.isEmpty()) return null
        // Prefers same-gender voices, then unknown-gender voices (reversed for male kinds so they
        // draw from the other end), then any voice. Example: three matches and idx 4 give want[1].
        val want = list.filter { voiceFemale(it) == fem }
            .ifEmpty { list.filter { voiceFemale(it) == null }.let { if (fem) it else it.reversed() } }
            .ifEmpty { list }
        return want[idx % want.size]
    }

    /** مثل pickPhoneVoice لأصوات السحابة — نفس لغة
     * النص أولاً، ثم مطابقة الجنس بقائمة إناث معروفة. */
    private val CLOUD_F = setOf(
        "Rachel", "Bella", "Domi", "Elli", "Reem", "Layan", "Alia", "Huda",
        "Nour", "Rania", "Fatima", "Dina", "Jacqueline", "Cathy",
        "Kore", "Aoede", "Despina", "Callirrhoe", "Leda", "Laomedeia",
        "Sulafat", "Vindemiatrix", "", "Autonoe", "Erinome", "Achernar",
        "Gacrux", "Pulcherrima")
    fun pickCloudVoice(voices: List<LtTts.Voice>, lang: String, narrator: String?, kind: Kind, idx: Int): String? {
        val fem = kind == Kind.WOMAN || kind == Kind.GIRL || kind == Kind.OLD_WOMAN
        // Filters by language and excludes the narrator by id or by name.
        val same = voices.filter { it.lang == "" || it.lang == lang }.filter { it.id != narrator && it.name != narrator }
        if (same.isEmpty()) return null
        // Gender is judged only by membership of the name in CLOUD_F; if no voice of the wanted
        // gender is left, any voice is used. The id is returned, not the name.
        val want = same.filter { (it.name in CLOUD_F) == fem }.ifEmpty { same }
        return want[idx % want.size].id
    }

    /** أول محرك سحابي له مفتاح في الجهاز — وإلا محلي. */
    fun charEngine(hasKey: (String) -> Boolean): String =
        listOf("cartesia", "eleven", "gemini").firstOrNull(hasKey) ?: "phone"

    /** محرك أصوات الشخصيات في الدور الحي: sherpa و espeak كما هما، وغيرهما صوت الجهاز. */
    fun liveCharEngine(chosen: String): String =
        if (chosen != "sherpa" && chosen != "espeak") "phone" else chosen

    /** مقطع حي لشخصية: من start إلى end (‎-1 إن لم تُعرف نهايته). */
    data class Span(val start: Int, val end: Int, val name: String, val kind: Kind)

    /** أشهر أصوات إليفن. */
    val ELEVEN_VOICES: List<LtTts.Voice> = listOf("Adam" to "", "Antoni" to "",
        "Josh" to "", "Arnold" to "", "Rachel" to "",
        "Bella" to "", "Domi" to "", "Elli" to "")
        .map { LtTts.Voice(it.second, it.first, "") }

    /**
     * Outcomes of swapDecision for the start of a character span.
     */
    enum class Swap { WAIT, HOLD, SWAP, SKIP }

    /** قرار تبديل الصوت عند بداية مقطع شخصية، بحسب موضع رأس التشغيل
     * وما كُتب من إطارات ومدة الانتظار. */
    fun swapDecision(startF: Long, endF: Long?, head: Long, written: Long, rate: Int, heldMs: Long): Swap {
        // lead is 60 ms and late is 80 ms, expressed in frames; at 24000 Hz these are 1440 and
        // 1920.
        val lead = rate * 60L / 1000
        val late = rate * 80L / 1000
        // Example at 24000 Hz: start 48000, head 47000, no end known, nothing held. head is not
        // below 46560 and not above 49920, so the result is HOLD until heldMs reaches 450.
        return when {
            head < startF - lead -> Swap.WAIT
            head > startF + late && heldMs == 0L -> Swap.SKIP
            endF != null && endF <= written -> Swap.SWAP
            heldMs >= 450L -> Swap.SKIP
            else -> Swap.HOLD
        }
    }

    /** هل قيل السطر من قبل؟ يُقارن أول 18 محرفاً منه بعد التطبيع. */
    fun alreadySaid(said: String, line: String): Boolean {
        // Normalized lines shorter than 6 characters never count as said; otherwise up to their
        // first 18 characters must appear in the normalized said text.
        val l = LtSfx.Cues.norm(line).trim()
        return l.length >= 6 && LtSfx.Cues.norm(said).contains(l.take(18))
    }

    /** أول مقطع يحوي المحرف ch ولم يُبدَّل بعد. */
    fun spanToSwap(spans: List<Span>, ch: Int, done: Set<Int>): Span? =
        spans.firstOrNull { it.end >= 0 && ch >= it.start && ch < it.end && it.start !in done }

    /** إطار الصوت الموافق للمحرف ch داخل الدور. */
    fun frameOf(turnStart: Long, ch: Int, msPerChar: Double, rate: Int): Long =
        (ch * msPerChar * rate / 1000.0).toLong() + turnStart

    /** أهدأ إطار في PCM 16-bit حول around داخل نافذة ±winMs. */
    fun quietFrame(pcm: ByteArray, base: Long, around: Long, rate: Int, winMs: Int = 250): Long {
        // Number of 16-bit samples in the buffer.
        val total = pcm.size / 2
        // The window is 20 ms long, for example 320 samples at 16000 Hz.
        val w = rate / 50
        // A buffer shorter than one window gives no choice, so around is returned unchanged.
        if (total < w) return around
        // The search range is around ± winMs, converted to buffer offsets and clamped so every
        // window fits inside the PCM.
        val lo = (around - base - rate.toLong() * winMs / 1000).coerceIn(0L, (total - w).toLong()).toInt()
        val hi = (around - base + rate.toLong() * winMs / 1000).coerceIn(0L, (total - w).toLong()).toInt()
        var best = around
        var bestE = Long.MAX_VALUE
        // Candidate windows advance by a quarter window, so they overlap.
        var f = lo
        while (f <= hi) {
            var e = 0L
            var k = f
            // Steps by two, so energy is summed over every second sample of the window.
            while (k < f + w) {
                // Little-endian: the low byte is masked, and the signed high byte shifted left
                // gives the sign of the 16-bit sample.
                val v = (pcm[k * 2].toInt() and 0xff) or (pcm[k * 2 + 1].toInt() shl 8)
                e += v.toLong() * v
                k += 2
            }
            // Strict comparison keeps the earliest of equally quiet windows; the result is that
            // window's start in absolute frames.
            if (e < bestE) {
                bestE = e
                best = base + f
            }
            f += w / 4
        }
        return best
    }

}

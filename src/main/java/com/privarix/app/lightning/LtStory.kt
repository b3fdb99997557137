/*
 * Recognises story requests and story endings in chat text, turns narration into sound-effect ids
 * and an ambience scene, and produces the instruction text for story mode. Story mode is a time
 * window: start stamps a time, and on stays true for 15 minutes after it unless stop clears it.
 * Both timestamps, startedAt and lastSceneAt, are @Volatile because they may be read and written
 * from different threads. For effects, each FX regex is searched in a sentence, hits are sorted by
 * position, and then collapsed by family through dedupe and dedupeFamily before being capped. For
 * scenes, every SCENE regex is matched, matches nested in longer ones are dropped, and the match
 * that starts last wins. The FX and SCENE trigger lists are built from bilingualRegex, so Arabic
 * and English triggers are matched only as whole words.
 */
package com.privarix.app.lightning

/**
 * STORY MODE: detects when the user asks for a story and when a story ends, maps
 * transcript text to sound effects and ambience scenes, and builds the story-mode
 * prompt.
 */
object LtStory {

    /**
     * Compile-time constant of 7. effectsAt and effects take their own max parameter, which
     * defaults to 2, so this value does not cap them.
     */
    const val MAX_FX = 7
    /**
     * Ten seconds expressed in milliseconds (10_000 ms).
     */
    const val QUIET_FADE_MS = 10_000L

    /** When story mode was started; 0 while it is off. */
    @Volatile
    var startedAt: Long = 0L
        /**
         * Only start and stop can write this field, so every change to story mode goes through
         * them. Any value at or below 0 makes on read false.
         */
        private set

    /** Story mode stays on for 15 minutes after [start]. */
    val on: Boolean get() = startedAt > 0L && System.currentTimeMillis() - startedAt < 15 * 60_000L
    /**
     * The caller may pass now, but on always measures elapsed time against
     * System.currentTimeMillis(), so now must come from the same clock. For example,
     * start(1_000_000) followed by a check at 1_899_999 gives 899_999 ms elapsed, which is under
     * 900_000, so on is true. At 1_900_000 on is false. Passing 0 or a negative value leaves story
     * mode off because of the startedAt > 0L test.
     */
    fun start(now: Long = System.currentTimeMillis()) { startedAt = now }
    /**
     * Sets startedAt to 0, which makes on false at once, whatever time is left in the 15-minute
     * window.
     */
    fun stop() { startedAt = 0L }

    /** Arabic/English phrases asking for a story. */
    private val ASK = Regex(
        "قصه|قصص|حكايه|حكايات|احكي لي|احك لي|سوالف|سالفه|\\bstor(y|ies)\\b|\\btale\\b|bedtime"
    )

    /** Arabic/English closing lines of a story. */
    private val END = Regex(
        "النهايه|توته توته|خلصت (ال)?(قصه|حكايه|سالفه)|انتهت (ال)?(قصه|حكايه)|\\bthe end\\b|happily ever after"
    )

    /**
     * The user text goes through LtSfx.Cues.norm before matching, so the Arabic alternatives in
     * ASK have to be written in the form that norm produces. The English alternatives use Java \b
     * boundaries, so "story" and "stories" match but "history" does not. The regex has no
     * IGNORE_CASE flag, so case only matches if norm's output supplies it.
     */
    fun asked(user: String): Boolean = ASK.containsMatchIn(LtSfx.Cues.norm(user))
    /**
     * Unlike asked, this matches the raw string with no normalisation, and the regex is
     * case-sensitive. "the end" and "happily ever after" match, but "The End" does not unless the
     * caller lowercases first. The Arabic alternatives are written with a final ه, so the caller
     * must pass text spelled that way for them to match.
     */
    fun ends(s: String): Boolean = END.containsMatchIn(s)

    /** A bilingual cue regex: the Arabic alternatives must stand as whole words
     *  (Unicode-aware, since Java `\b` does not see Arabic letters as word chars, so
     *  `حصان` would otherwise fire inside `حصاني`); the English alternatives are
     *  bounded at both ends, so stems like "skydiv" or "rustl" spell their endings as `\p{L}*`. */
    private fun bilingualRegex(ar: String, en: String): Regex =
        Regex(wrapWord(ar) + "|\\b(" + en + ")(?!\\p{L})")

    /** Not preceded and not followed by a letter. */
    private fun wrapWord(p: String): String =
        "(?<!\\p{L})(" + p + ")(?!\\p{L})"

    /** Trigger regex → sound id. An id may carry a ":n" suffix, which is ignored when
     *  ids are compared by family. */
    val FX: List<Pair<Regex, String>> = listOf(
        // —— Screams, doors, stairs and disasters ——————————————————————————
        bilingualRegex("صرخت|تصرخ|صرخه|صاحت", "she screamed|she shrieked")       to "scream_woman",
        bilingualRegex("صرخ|يصرخ|صراخ", "screamed|scream")                       to "scream_man",
        bilingualRegex("الناس يصرخون|الناس تصرخ|صراخ الناس|الكل يصرخ",
            "people screamed|crowd screamed")                                        to "scream_crowd",
        bilingualRegex("فتح الباب|فتحت الباب|انفتح الباب|يفتح الباب",
            "opened the door|door opened")                                      to "door_open_wood",
        bilingualRegex("سكر الباب|سكرت الباب|قفل الباب|صك الباب|اغلق الباب|اغلقت الباب|تسكر الباب",
            "closed the door|shut the door")                                   to "door_close_wood",
        bilingualRegex("صفق الباب|رزع الباب|الباب انصفق",
            "slammed the door")                                                to "door_slam_heavy",
        bilingualRegex("طلع الدرج|صعد الدرج|يطلع الدرج|طلعت الدرج|صعدت الدرج|يصعد الدرج",
            "climbed the stairs|went upstairs|up the stairs")                   to "stairs_up",
        bilingualRegex("نزل الدرج|نزلت الدرج|ينزل الدرج",
            "went downstairs|down the stairs")                                 to "stairs_down",
        bilingualRegex("انهارت العماره|انهار المبنى|طاح المبنى|طاحت العماره|انهيار المبنى|العماره طاحت",
            "building collapsed|collapse")                                     to "building_collapse",
        bilingualRegex("زلزال|الزلزال|الارض تهتز|الارض اهتزت|هزه ارضيه",
            "earthquake|the ground shook")                                      to "earthquake",
        bilingualRegex("بركان|البركان|ثار البركان|الحمم",
            "volcano|lava|erupt\\p{L}*")                                        to "volcano",
        bilingualRegex("صفاره الانذار|صفارات الانذار|انذار|الانذار",
            "siren|alarm")                                                      to "alarm_siren",
        bilingualRegex("حريق|الحريق|النار اشتعلت|اشتعلت النار|اشتعل|النيران",
            "fire broke|blaze|flames")                                          to "fire_big",
        bilingualRegex("انهار الجبل|انهيار صخري|انهيار الجبل|الجبل انهار",
            "rockslide|landslide|mountain collapsed")                           to "rockslide",
        bilingualRegex("الصخور تطيح|صخور تتساقط|تساقطت الصخور|صخره طاحت|طاحت صخره",
            "rocks fell|falling rocks|boulder fell")                            to "falling_rocks",
        bilingualRegex("انهيار ثلجي|الانهيار الثلجي", "avalanche")              to "avalanche",
        // —— High falls / drops: "fell from above", skydiving, parachute ————————
        bilingualRegex("طاح من فوق|سقط من|يطيح من|طاحت من فوق|هوى|سقوط حر|قفز بالمظله|قفز من الطياره",
            "fell from|free fall|skydiv\\p{L}*|parachute")                     to "fall_whoosh",
        bilingualRegex("طاح على الارض|طاحت على الارض|سقط على الارض",
            "fell to the ground|hit the ground")                                to "body_fall",
        bilingualRegex("انكسرت الدريشه|تكسر الزجاج|انكسر الزجاج|الزجاج تكسر",
            "window shattered|glass broke")                                    to "glass_shatter",
        bilingualRegex("الشجره طاحت|طاحت الشجره|سقطت الشجره",
            "tree fell")                                                        to "tree_fall",
        bilingualRegex("انفجار|انفجر", "explosion|exploded")                   to "explosion",
        bilingualRegex("الجليد تشقق|تكسر الجليد|الثلج تشقق",
            "ice cracked")                                                     to "ice_crack",
        bilingualRegex("حزام الامان|ربطوا الاحزمه|ربط الحزام",
            "seatbelt|fasten")                                                to "seatbelt",
        bilingualRegex("اقلعت|تقلع|اقلاع|الاقلاع|طارت الطياره",
            "took off|takeoff|take off")                                      to "plane_takeoff",
        bilingualRegex("هبطت الطياره|الطياره هبطت|الهبوط|نزلت الطياره",
            "landed|landing")                                                  to "plane_landing",
        // —— Running ———————————————————————————————————————————————————————
        bilingualRegex("ركضوا|يركضون|ركض|تركض|يركض",
            "ran|running")                                                    to "footsteps_run:3",
        // —— Animals — Arabic + English noun triggers ——————————————————————————————
        bilingualRegex("الديك|ديك|صاح الديك",
            "rooster")                                                        to "rooster_crow",
        bilingualRegex("البقره|بقره|البقر|بقر",
            "cows?")                                                          to "cow_moo",
        bilingualRegex("الغنم|غنم|خروف|الخروف|خراف|نعجه",
            "sheep|lambs?")                                                  to "sheep_flock",
        bilingualRegex("ماعز|الماعز|عنز|العنز|تيس",
            "goats?")                                                        to "goat_bleat",
        bilingualRegex("الدجاج|دجاج|دجاجه|الدجاجه",
            "chickens?|hens?")                                              to "hen_cluck",
        bilingualRegex("الصوص|صوص|كتاكيت",
            "chicks")                                                       to "chicks",
        bilingualRegex("صهل|وصهل|فصهل|يصهل|صهيل|الصهيل",
            "neigh(ed|s|ing)?|whinn\\p{L}*")                               to "horse_neigh",
        bilingualRegex("يركض بحصانه|الخيول تركض|الخيل تركض|ركض الحصان|على حصانه|ركب الحصان|ركب حصانه|الخيل|خيل|الخيول|خيول|الحصان|حصان|الفرس|فرس",
            "horses?|galloped|galloping|rider|knight on")                  to "horse_gallop:3",
        bilingualRegex("الحمار|حمار", "donkeys?")                              to "donkey",
        bilingualRegex("الجمل|جمل|ناقه|الناقه|بعير|البعير|الجمال|جمال",
            "camels?")                                                       to "camel_groan",
        bilingualRegex("البط|بطه|البطه", "ducks?")                            to "duck_quack",
        bilingualRegex("ضفدع|الضفدع|ضفادع|الضفادع", "frogs?")                   to "frog_croak",
        bilingualRegex("الاسد|اسد|زئير|زار", "lions?|roared")                  to "lion_roar",
        bilingualRegex("النمر|نمر", "tigers?")                                 to "tiger_growl",
        bilingualRegex("الدب|دب", "bears?")                                   to "bear_growl",
        bilingualRegex("الفيل|فيل", "elephants?")                              to "elephant_trumpet",
        bilingualRegex("القرد|قرد|قرود|القرود", "monkeys?")                     to "monkey_chatter",
        bilingualRegex("ببغاء|الببغاء|ببغاوات", "parrots?")                    to "parrot",
        bilingualRegex("عصفور|العصفور|عصافير|العصافير|الطيور تغرد|تغرد",
            "birds?|sparrows?")                                              to "sparrow",
        bilingualRegex("الصقر|صقر|النسر|نسر", "eagles?|falcons?|hawks?")        to "eagle",
        bilingualRegex("الحمامه|حمامه|الحمام", "pigeons?|doves?")              to "pigeon_coo",
        bilingualRegex("البومه|بومه|البوم", "owls?")                           to "owl",
        bilingualRegex("الغراب|غراب|غربان", "crows?|ravens?")                  to "crow_caw",
        bilingualRegex("النحل|نحل|نحله|النحله|خليه نحل", "bees?|hive")          to "bees_swarm",
        bilingualRegex("القطه|قطه|القط|قطوه|بسه|مواء", "cats?|kittens?|meow") to "kitten",
        bilingualRegex("نبح|ينبح|الكلب|كلب|الكلاب|كلاب",
            "dogs?|barked|barking")                                          to "dog_bark_big",
        bilingualRegex("الذئب|ذئب|ذيب|الذيب|عوا|عوي",
            "wolf|wolves|howled")                                            to "wolf_howl",
        bilingualRegex("ثعبان|الثعبان|افعى|الافعى|حيه",
            "snakes?|hissed")                                                to "snake_hiss",
        bilingualRegex("الحوت|حوت", "whales?")                                 to "whale",
        bilingualRegex("فار|الفار", "mouse|mice")                              to "mouse_squeak",
        bilingualRegex("تنين|التنين", "dragons?")                              to "dragon_roar",
        bilingualRegex("وحش|الوحش", "monsters?")                               to "monster_growl",
        bilingualRegex("ساحره|الساحره", "witch")                               to "witch_cackle",
        bilingualRegex("شبح|الشبح|اشباح", "ghosts?")                           to "ghost",
        bilingualRegex("عملاق|العملاق", "giants?")                             to "giant_steps",
        bilingualRegex("الرعد|رعد|البرق|برق", "thunder|lightning")            to "thunder_crack",
        // —— Objects & action ——————————————————————————————————————————————
        bilingualRegex("صندوق الكنز|فتح الصندوق|الكنز|كنز", "treasure|chest")  to "chest_open",
        bilingualRegex("سحب سيفه|استل سيفه", "drew (his|her) sword")           to "sword_draw",
        bilingualRegex("السيوف|سيوف|السيف|سيف|سيفه", "swords?")                to "sword_clash",
        bilingualRegex("سهم|السهم|قوسه", "arrows?|bow")                        to "bow_shot",
        bilingualRegex("تعويذه|سحر|السحر|عصا سحريه|ساحر|الساحر",
            "magic|spell|wizard")                                            to "magic_sparkle",
        bilingualRegex("القطار|قطار", "trains?")                               to "train_whistle",
        bilingualRegex("السفينه|سفينه", "ship")                                to "ship_horn",
        bilingualRegex("مجاديف|يجدف|جدف|القارب|قارب", "rowed|rowing|boat")     to "oars_rowing",
        bilingualRegex("السياره|سياره|سيارته", "car")                          to "car_start",
        bilingualRegex("الجرس|جرس|اجراس|الاجراس", "bells?")                   to "bell_small",
        bilingualRegex("مشي على الرمل|الرمال|على الرمل", "on the sand")       to "footsteps_sand:3",
        bilingualRegex("الثلج|ثلج", "snow")                                   to "footsteps_snow:3",
        bilingualRegex("العشب|عشب", "grass")                                  to "footsteps_grass:3",
        bilingualRegex("خطوات|مشى ببطء|تسلل|يمشي بهدوء",
            "footsteps|tiptoed")                                              to "footsteps_stone:3",
        bilingualRegex("ركض|يركض|هرب|يهرب",
            "ran|running|fled")                                              to "footsteps_run:2",
        bilingualRegex("طرق الباب|دق الباب|طق الباب|طرقات",
            "knocked|knocking")                                              to "knock_heavy",
        bilingualRegex("البوابه|بوابه", "gate")                                to "gate_creak",
        bilingualRegex("فتح الباب|انفتح الباب|الباب انفتح|صرير الباب",
            "opened the door|door creaked")                                   to "door_creak",
        // —— Environment & weather ————————————————————————————————————————
        bilingualRegex("المفتاح|مفتاح|القفل", "key|lock")                      to "door_lock",
        bilingualRegex("يقطع الحطب|فاس|الفاس", "axe|chopped")                  to "wood_chop",
        bilingualRegex("مطرقه|المطرقه", "hammer")                              to "hammer_nail",
        bilingualRegex("اشعل|ولع|عود كبريت", "lit a|match")                   to "match_strike",
        bilingualRegex("النار|نار|الحطب", "fire|flames")                       to "campfire_crackle:3",
        bilingualRegex("شمعه|الشمعه", "candle")                                to "candle_blow",
        bilingualRegex("غصن|الغصن|انكسر غصن", "branch|twig")                  to "branch_snap",
        bilingualRegex("الاوراق|حفيف", "leaves|rustl\\p{L}*")                 to "leaves_rustle",
        bilingualRegex("صخور|الصخور|انهيار", "rocks|boulder|landslide")        to "rock_fall",
        bilingualRegex("زلزال|الارض تهتز", "earthquake|rumbl\\p{L}*")          to "rumble",
        bilingualRegex("قفز في الماء|قفز في الماي|غطس|طاح في الماي|طاح في الماء",
            "dived|jumped into the water|fell into the water")               to "dive",
        bilingualRegex("قطرات|تقطر|يقطر", "dripp\\p{L}*")                      to "water_drip",
        bilingualRegex("صب|سكب|يصب", "poured")                                to "pour_water",
        bilingualRegex("فقاعات", "bubbles")                                   to "bubbles",
        bilingualRegex("الريح|ريح|هبت|هبوب", "wind|gust")                      to "wind_gust",
        bilingualRegex("المطبخ|الطبخ|يطبخ|المقلاه", "cooking|fried")          to "frying",
        bilingualRegex("يقطع الخضار|سكين", "knife|chopping")                   to "knife_chop",
        bilingualRegex("السلاسل|سلاسل|سلسله", "chains?")                       to "chain_rattle",
        bilingualRegex("الابريق|الغلايه|الشاي", "kettle|tea")                  to "kettle",
        // —— Human reactions ——————————————————————————————————————————————
        bilingualRegex("ضحك|ضحكت|يضحك|تضحك|ضحكوا|قهقه|ضحكه",
            "laughed|laughing|laughter")                                     to "laugh",
        bilingualRegex("ضحكه شريره|ضحك بشر|قهقهه شريره",
            "evil laugh|cackled")                                            to "evil_laugh",
        bilingualRegex("بكي|بكت|يبكي|تبكي|بكوا|دموعه|دموعها|انفجر بالبكاء|صاح يبكي",
            "cried|crying|wept|sobbed|tears")                               to "crying",
        bilingualRegex("بكاء الطفل|الطفل يبكي|البيبي يبكي|بكي الرضيع",
            "baby cried|baby crying")                                       to "baby_cry",
        bilingualRegex("شهق|شهقت|انصدم|انصدمت|صدمه|يا الهي|يا ربي",
            "gasped|gasp|shocked")                                          to "gasp",
        bilingualRegex("تنهد|تنهدت|تنهيده|زفر", "sighed|sigh")                to "sigh",
        bilingualRegex("قلبه يدق|قلبها يدق|دقات قلبه|دقات قلبها|نبض|قلبه يرجف",
            "heart pounded|heartbeat|heart raced")                          to "heartbeat_fast",
        bilingualRegex("همس|همست|يهمس|تهمس|وشوش",
            "whispered|whisper")                                            to "whisper",
        bilingualRegex("باسها|باسه|قبله|بوسه", "kissed|kiss")                 to "kiss",
        bilingualRegex("تثاوب|تثاوبت", "yawned")                              to "yawn",
        bilingualRegex("شخر|يشخر|نام نوم عميق", "snored|snoring")              to "snore",
        bilingualRegex("عطس|عطست", "sneezed")                                 to "sneeze",
        bilingualRegex("كح|كحت|سعل|سعلت", "coughed")                          to "cough",
        bilingualRegex("صفق|صفقوا|تصفيق|يصفقون", "clapped|applause")          to "applause",
        bilingualRegex("هتف|هتفوا|الجمهور يهتف|فرحه كبيره",
            "cheered|cheering")                                             to "crowd_cheer_big",
        bilingualRegex("الناس يتكلمون|زحمه|ازدحام|الجمهور|الحشد",
            "crowd|murmur")                                                 to "crowd_murmur",
        bilingualRegex("ضربه|لكمه|ضربه بقوه|لكم",
            "punched|punch|hit him")                                        to "punch",
        bilingualRegex("كف|صفعه|صفعته|لطمه", "slapped|slap")                  to "slap",
        bilingualRegex("طاح|طاحت|سقط|سقطت|وقع|وقعت",
            "fell down|fell over|tripped")                                  to "body_fall",
        bilingualRegex("انكسر الزجاج|كسر الشباك|تحطم الزجاج|انكسرت الدريشه",
            "glass broke|window shattered|smashed")                         to "glass_break",
        bilingualRegex("انفجار|انفجر|انفجرت", "explosion|exploded|blast")     to "explosion",
        bilingualRegex("العاب ناريه|الالعاب الناريه|مفرقعات",
            "fireworks")                                                    to "firework",
        bilingualRegex("صفر|صفرت|صفاره", "whistled|whistle")                  to "whistle",
        bilingualRegex("رن الجرس|دق الجرس|جرس الباب", "doorbell|bell rang")   to "ding_dong",
        bilingualRegex("رن التلفون|رن الجوال|رن الهاتف|اتصال",
            "phone rang|ringing phone")                                     to "phone_ring",
        bilingualRegex("الساعه دقت|دقت الساعه|منتصف الليل",
            "clock struck|midnight")                                        to "clock_chime",
        bilingualRegex("الكنيسه|جرس الكنيسه", "church bell")                  to "bell_church",
        bilingualRegex("قلب الصفحه|قلب الصفحات|فتح الكتاب|يقرا",
            "turned the page|opened the book")                             to "page_flip",
        bilingualRegex("يكتب|يطقطق على الكيبورد|الكمبيوتر",
            "typed|typing|keyboard")                                       to "typing",
        bilingualRegex("المفاتيح|سلسله المفاتيح", "keys jingled")              to "keys",
        bilingualRegex("سحاب|سكر الشنطه", "zipper|zipped")                    to "zipper",
        bilingualRegex("ياكل|اكل|تاكل|ياكلون|الاكل", "ate|eating")             to "eating",
        bilingualRegex("شرب|يشرب|تشرب|شربت", "drank|sipped")                  to "slurp",
        bilingualRegex("صب الماي|صب الشاي|سكب", "poured")                    to "pour",
        bilingualRegex("قفز في البركه|سبح|يسبح|تسبح|السباحه",
            "swam|swimming|splashed")                                       to "splash",
        // —— Vehicles and machines ————————————————————————————————————————
        bilingualRegex("هرن|البوري|زمر|زمور", "honked|horn")                   to "car_horn",
        bilingualRegex("فرمل|فرامل|الفرامل", "braked|brakes|screeched")       to "tyre_screech",
        bilingualRegex("سكر باب السياره|باب السياره", "car door")             to "car_door",
        bilingualRegex("ساق|يسوق|السياره تمشي|السياره مرت", "drove|drove off|car passed") to "car_pass",
        bilingualRegex("دراجه ناريه|الموتر|موتر|الدباب|دباب",
            "motorcycle|motorbike")                                        to "motorcycle",
        bilingualRegex("دراجه|السيكل|سيكل|البسكليت", "bicycle|bike")          to "bicycle_bell",
        bilingualRegex("هليكوبتر|المروحيه|طياره هليكوبتر",
            "helicopter")                                                  to "helicopter",
        bilingualRegex("طراد|لنش|الطراد|قارب سريع", "speedboat|motorboat")   to "boat_motor",
        bilingualRegex("الصاروخ|صاروخ|انطلق الصاروخ", "rocket launched|rocket") to "rocket",
        bilingualRegex("روبوت|الروبوت|الالي", "robot")                          to "robot",
        // —— Small creatures and ambience details —————————————————————————
        bilingualRegex("الصراصير|صرصور الليل|صرار", "crickets")               to "cricket",
        bilingualRegex("النوارس|نورس", "seagulls?|gulls")                      to "seagulls",
        bilingualRegex("رفرف|جناحيه|طار الطير|طارت", "flapped|wings|flew away") to "wings_flap",
        bilingualRegex("البعوض|بعوضه|ناموس", "mosquito")                       to "mosquito",
        bilingualRegex("ذبابه|الذباب|ذباب", "fly buzzed|flies")               to "fly_buzz",
        bilingualRegex("الخنزير|خنزير", "pigs?")                              to "pig",
        bilingualRegex("وزه|الوز|الاوز", "geese|goose")                        to "goose",
        bilingualRegex("نقار الخشب", "woodpecker")                            to "woodpecker",
        bilingualRegex("البلبل|بلبل|العندليب", "nightingale")                  to "nightingale",
        bilingualRegex("جرو|جراء|كلب صغير", "puppy")                          to "puppy",
        bilingualRegex("خرخر|تخرخر", "purred")                                to "cat_purr",
        bilingualRegex("زمجر|يزمجر|هدر", "growled|snarled")                    to "dog_growl",
        bilingualRegex("موج|الموج|الامواج", "waves crashed")                   to "ocean",
        bilingualRegex("قطرات الماي|حنفيه|يقطر", "tap|faucet")                 to "water_drop",
        bilingualRegex("الجليد انكسر|تكسر الجليد|تشقق الجليد", "ice cracked")  to "ice_crack",
        bilingualRegex("انهيار ثلجي", "avalanche")                            to "avalanche",
        bilingualRegex("شجره طاحت|سقطت الشجره|طاحت الشجره", "tree fell")      to "tree_fall",
        bilingualRegex("خشب يطقطق|الارضيه تطقطق|الخشب يصر", "creaked|floorboards") to "wood_creak",
        bilingualRegex("خطوات على الخشب|الارضيه الخشبيه", "wooden floor")     to "footsteps_wood:3",
        bilingualRegex("الحصي|الحصى|الطريق الترابي|الصخور الصغيره", "gravel") to "footsteps_gravel:3",
        bilingualRegex("مشي على الثلج|يمشي على الثلج", "crunched through the snow") to "snow_crunch",
        // —— Mood & story beats ———————————————————————————————————————————
        bilingualRegex("لغز|غامض|غموض|الغموض", "mystery|mysterious")          to "mystery",
        bilingualRegex("توتر|متوتر|ترقب", "tension|suspense")                  to "suspense",
        bilingualRegex("اختفي|اختفت|تبخر|انتقل فجاه", "vanished|disappeared|teleported") to "teleport",
        bilingualRegex("جرعه|الجرعه|القدر يغلي|يغلي", "potion|bubbling")       to "potion_bubble",
        bilingualRegex("درع|الدرع", "shield")                                  to "shield_hit",
    )

    /** Trigger regex → ambience scene. A match nested inside a longer match loses; at
     *  the same span the entry earlier in this list wins. */
    val SCENE: List<Pair<Regex, String>> = listOf(
        // Aboard an aircraft
        bilingualRegex("يركبون الطياره|راكبين الطياره|على متن الطياره|داخل الطائره|ركبوا الطائره|داخل الطياره|في الطياره|ركبوا الطياره|ركب الطياره|ركبت الطياره|المقصوره|على مقاعدهم|مقعده في الطياره|بعد الاقلاع|فوق الغيوم",
            "inside the plane|on board|in the cabin|boarded the plane|above the clouds")                  to "plane_cabin",
        bilingualRegex("اقلعت|تقلع|المطار|مدرج",
            "airport|runway|took off|takeoff")                                   to "plane",
        // Weather
        bilingualRegex("عاصفه رمليه|عاصفه ترابيه|غبار|الغبار|طوز|الطوز",
            "sandstorm|dust storm")                                             to "sandstorm",
        bilingualRegex("عاصفه ثلجيه|العاصفه الثلجيه",
            "blizzard|snowstorm")                                               to "blizzard",
        bilingualRegex("القطب|القطب الشمالي|القطب الجنوبي|الجليد",
            "arctic|antarctic|north pole|south pole|polar|ice")                to "polar",
        bilingualRegex("يتساقط الثلج|الثلج ينزل|ثلج ينزل|نزل الثلج|تساقط الثلج",
            "snow fell|snowing|snowfall")                                       to "snowfall",
        bilingualRegex("رعد|الرعد|برق|البرق",
            "thunder")                                                          to "thunderstorm",
        bilingualRegex("حريق|الحريق|النيران|اشتعلت النار",
            "fire|flames|blaze")                                                to "fire",
        bilingualRegex("زلزال|الزلزال|الارض تهتز",
            "earthquake")                                                        to "earthquake",
        bilingualRegex("رياح قويه|الرياح|ريح قويه|هبت الريح",
            "strong wind|windy")                                                to "wind_strong",
        bilingualRegex("الكثبان|رمال الصحراء|ريح الصحراء",
            "desert wind")                                                      to "desert_wind",
        bilingualRegex("مطر خفيف|رذاذ",
            "light rain|drizzle")                                               to "rain_light",
        bilingualRegex("مطر غزير|امطار غزيره|سيل|سيول",
            "heavy rain|downpour")                                              to "rain_heavy",
        bilingualRegex("عاصفه|العاصفه",
            "storm")                                                            to "thunderstorm",
        bilingualRegex("المطر|مطر|تمطر",
            "rain|raining")                                                     to "rain",
        // Places
        bilingualRegex("المزرعه|مزرعه|العزبه|عزبه",
            "farm")                                                             to "farm",
        bilingualRegex("الادغال|ادغال",
            "jungle")                                                           to "jungle",
        bilingualRegex("الغابه|غابه|الغابات",
            "forest|woods")                                                     to "forest",
        bilingualRegex("الشلال|شلال",
            "waterfall")                                                        to "waterfall",
        bilingualRegex("جدول|ساقيه|الجدول",
            "stream|brook")                                                     to "stream",
        bilingualRegex("النهر|نهر",
            "river")                                                            to "river",
        bilingualRegex("تحت الماء|تحت الماي|اعماق البحر",
            "underwater")                                                       to "underwater",
        bilingualRegex("الميناء|ميناء|المرفا|المينا",
            "harbou?r|port")                                                    to "harbor",
        bilingualRegex("السفينه|القارب|مركب|المركب|ابحر",
            "boat|ship|sail")                                                   to "boat",
        bilingualRegex("البحر|بحر|الشاطئ|شاطئ|الموج|امواج",
            "sea|beach|ocean|waves")                                            to "waves",
        bilingualRegex("الصحراء|صحراء|البر|الكثبان",
            "desert|dunes")                                                     to "desert",
        bilingualRegex("السوق|سوق",
            "market|souq|bazaar")                                               to "market",
        bilingualRegex("المدينه|مدينه|شوارع|الشارع",
            "city|street")                                                      to "traffic",
        bilingualRegex("المطبخ|مطبخ",
            "kitchen")                                                          to "kitchen",
        bilingualRegex("المطعم|مطعم",
            "restaurant")                                                       to "restaurant",
        bilingualRegex("المقهى|مقهى|كوفي",
            "cafe|coffee shop")                                                 to "cafe",
        bilingualRegex("القطار|قطار",
            "train")                                                            to "train",
        bilingualRegex("الطياره|طياره|الطائره",
            "plane|flight")                                                     to "plane",
        bilingualRegex("القلعه|قلعه|القصر|قصر",
            "castle|palace")                                                    to "castle",
        bilingualRegex("مسكون|مسكونه|المقبره",
            "haunted|graveyard")                                                to "haunted",
        bilingualRegex("الكهف|كهف|مغاره",
            "cave")                                                             to "cave",
        bilingualRegex("القريه|قريه|الفريج|فريج",
            "village")                                                          to "village",
        bilingualRegex("المدرسه|مدرسه",
            "school")                                                           to "school",
        bilingualRegex("الملعب|ملعب|المباراه",
            "stadium|match")                                                    to "stadium",
        bilingualRegex("المكتبه|مكتبه",
            "library")                                                          to "library",
        bilingualRegex("الحديقه|حديقه|المنتزه",
            "park|garden")                                                      to "park",
        bilingualRegex("المستنقع|مستنقع",
            "swamp")                                                            to "swamp",
        bilingualRegex("الفضاء|فضاء|صاروخ",
            "space|rocket")                                                     to "space",
        bilingualRegex("المخيم|مخيم|الشبه|حول النار",
            "campfire|camp")                                                    to "campfire",
        bilingualRegex("الثلج|ثلوج|الثلوج",
            "snow")                                                             to "snow",
        bilingualRegex("الفجر|الصباح|الصبح|صباح|اشرقت الشمس",
            "dawn|morning|sunrise")                                             to "morning",
        bilingualRegex("الليل|ليل|ليله|الليله|منتصف الليل|الظلام",
            "night|midnight|dark")                                              to "night",
    )

    /** Time the last ambience scene was set. */
    @Volatile var lastSceneAt: Long = 0L

    /** Start offset of the first match, at or after [from], of the trigger for [id]'s
     *  family in [text]; null if the family is unknown or does not match. */
    fun wordPos(id: String, text: String, from: Int = 0): Int? {
        // The family is everything before the first ':'. "footsteps_run:3" gives "footsteps_run",
        // and an id with no colon, such as "door_creak", is used whole.
        val fam = id.substringBefore(':')
        // Only the first FX entry of the family is used. For "footsteps_run" that is the ":3"
        // entry (Arabic running words plus "ran|running"), not the later ":2" entry that also
        // lists "fled". So a text whose only cue is "fled" returns null here. If no entry has the
        // family, the method returns null straight away.
        val re = FX.firstOrNull { (_, eid) -> eid.substringBefore(':') == fam }?.first ?: return null
        // from is clamped into 0..text.length, so -5 becomes 0 and an offset past the end becomes
        // text.length. At text.length none of these non-empty patterns can match, so the result is
        // null. The returned value is the start index of the match, which can be later than from.
        return re.find(text, from.coerceIn(0, text.length))?.range?.first
    }

    /** Effect ids found in [s] with their start offsets, in sentence order, at most [max]. */
    fun effectsAt(s: String, max: Int = 2): List<Pair<Int, String>> {
        // Each FX entry adds at most one hit, its first match in s, as a start-offset/id pair.
        // sortedBy is stable, so hits that start at the same offset keep their FX list order.
        // Example: "the dog barked and the cat ran" gives (4, dog_bark_big), (23, kitten), (27,
        // footsteps_run:3), (27, footsteps_run:2). distinctBy keeps footsteps_run:3 only, dedupe
        // keeps all three families, and take(2) returns dog_bark_big and kitten.
        val hits = FX.mapNotNull { (re, id) -> re.find(s)?.let { it.range.first to id } }
            .sortedBy { it.first }
        // Same id twice = one sound, the earlier one; then one sound per family.
        return dedupe(hits.distinctBy { it.second.substringBefore(':') }).take(max)
    }

    /** Keeps the first effect of each family; while a gallop is in the list, other
     *  steps are dropped. */
    fun dedupe(l: List<Pair<Int, String>>): List<Pair<Int, String>> {
        // Entries are added in input order, so for each dedupe family the entry that comes first
        // in the list (for effectsAt, the earliest in the sentence) is the one kept.
        val out = ArrayList<Pair<Int, String>>()
        // This flag is computed over the whole list before the loop. A gallop that appears later
        // in the sentence still removes footsteps that came before it. Example: [(5,
        // footsteps_stone:3), (20, horse_gallop:3)] gives just [(20, horse_gallop:3)].
        val runs = l.any { it.second.startsWith("horse_gallop") }
        // Input order decides which member of a family survives. With effectsAt as the caller,
        // this is sentence order.
        for (e in l) {
            // This if-chain computes the same grouping as dedupeFamily. The check below compares f
            // with dedupeFamily of the entries already kept, so any change to one grouping must be
            // made to the other as well. Otherwise two ids that should collapse into one family
            // would both get through.
            val f = e.second.substringBefore(':').let {
                // Footsteps of any surface, the gallop, giant_steps and snow_crunch all count as
                // one "steps" family. So "he ran through the snow" yields at most one stepping
                // sound.
                if (it.startsWith("footsteps") || it == "horse_gallop" || it == "giant_steps" || it == "snow_crunch") "steps"
                else if (it.startsWith("scream")) "scream"          // one scream
                else if (it in setOf("laugh", "evil_laugh", "crying", "baby_cry", "giggle")) "voice_emotion"
                // all car sounds count as one car
                else if (it in setOf("car_pass", "car_start", "car_horn", "tyre_screech", "car_door")) "car"
                // one crowd sound at a time
                else if (it in setOf("crowd_murmur", "crowd_cheer_big", "applause", "scream_crowd")) "crowd"
                // collapses, explosions and falling rocks = one boom
                else if (it in setOf("explosion", "building_collapse", "rockslide", "falling_rocks", "rock_fall")) "blast"
                else it
            }
            // a gallop already carries the movement: drop other steps
            if (runs && f == "steps" && !e.second.startsWith("horse_gallop")) continue
            // This is a linear scan over the kept entries, so it is quadratic in list size, which
            // is small because the input holds at most one hit per FX entry. Example: explosion at
            // offset 3 and building_collapse at offset 10 both map to "blast", so only the
            // explosion is kept.
            if (out.none { dedupeFamily(it.second) == f }) out.add(e)
        }
        // The result is not capped here. Callers such as effectsAt apply their own limit with
        // take.
        return out
    }

    /** The family an effect id belongs to: footsteps/gallop/giant/snow_crunch all
     *  collapse to "steps", screams to "scream", and so on. */
    private fun dedupeFamily(id: String): String {
        // The ":n" suffix is removed first, so "footsteps_sand:3" and "footsteps_sand" belong to
        // the same family.
        val fam = id.substringBefore(':')
        // when takes the first branch that matches. The branches are disjoint, so their order does
        // not change the result.
        return when {
            // Any id starting with "footsteps" joins this group, including families added later.
            // "footsteps_wood" and "footsteps_gravel" already fall under it.
            fam.startsWith("footsteps") || fam == "horse_gallop" || fam == "giant_steps" || fam == "snow_crunch" -> "steps"
            // A prefix test, so scream_woman, scream_man and scream_crowd all give "scream".
            // Because this branch comes first, scream_crowd never reaches the "crowd" branch
            // below.
            fam.startsWith("scream") -> "scream"
            // Laughing and crying share a family, so a sentence can yield only one of them.
            // "giggle" is grouped here even though no FX entry produces it.
            fam == "laugh" || fam == "evil_laugh" || fam == "crying" || fam == "baby_cry" || fam == "giggle" -> "voice_emotion"
            // All five car-related ids collapse to "car", so "he braked and honked the horn" gives
            // only the earlier of tyre_screech and car_horn.
            fam == "car_pass" || fam == "car_start" || fam == "car_horn" || fam == "tyre_screech" || fam == "car_door" -> "car"
            // Crowd ambience and applause count as one. scream_crowd is listed but never reaches
            // this branch, because the "scream" prefix test above catches it first.
            fam == "crowd_murmur" || fam == "crowd_cheer_big" || fam == "applause" || fam == "scream_crowd" -> "crowd"
            // Every big-impact id maps to "blast". Any id not listed in any branch is its own
            // family, unchanged.
            fam == "explosion" || fam == "building_collapse" || fam == "rockslide" || fam == "falling_rocks" || fam == "rock_fall" -> "blast"
            else -> fam
        }
    }

    /** The effect ids of [effectsAt], in order. */
    fun effects(s: String, max: Int = 2): List<String> = effectsAt(s, max).map { it.second }

    /** The ambience scene the sentence points to, or null. */
    fun scene(s: String): String? {
        // A match lying inside a longer match (or inside an equal span of an earlier
        // entry) is nested and loses; among the rest the one starting last wins, at
        // equal start the earlier entry in SCENE.
        val hits = SCENE.flatMapIndexed { i, (re, id) ->
            re.findAll(s).map { Triple(it.range, i, id) }.toList()
        }
        // Each triple holds a match range, its SCENE index and its scene id. A triple is dropped
        // if some other triple covers its range and is either strictly longer, or has the same
        // range and a smaller index. Example: "heavy rain" gives rain_heavy over 0..9 and rain
        // over 6..9. rain is nested and shorter, so the answer is rain_heavy. In "the rain in the
        // forest at night", nothing is nested, and night (start 26) beats forest (16) and rain (4)
        // because it starts last. The comparator sorts ties at the same start by descending index,
        // so the entry earlier in SCENE ranks highest. With no hits at all, maxWithOrNull returns
        // null.
        return hits
            .filter { a -> hits.none { b -> b !== a && b.first.first <= a.first.first && b.first.last >= a.first.last &&
                ((b.first.last - b.first.first) > (a.first.last - a.first.first) ||
                 (b.first == a.first && b.second < a.second)) } }
            .maxWithOrNull(compareBy<Triple<IntRange, Int, String>> { it.first.first }
                .thenByDescending { it.second })
            ?.third
    }

    /**
     * Builds a single-line instruction string. The caller's scenes are joined with ", ", so an
     * empty collection gives "Scenes: ." in the text. The effect names in the text are fixed, not
     * read from FX, so a new FX entry has to be added here by hand if it should appear. The
     * requested English closing line "the end" is a phrase that ends recognises. The final
     * set_ambience("off") step is part of the instruction text only; nothing in this object acts
     * on it.
     */
    fun prompt(scenes: Collection<String>): String =
        "- STORY MODE: when the user asks for a story (random or on a topic), tell it like" +
        " an audio drama in the user's dialect, 4-8 short scenes. Set the scene with" +
        " set_ambience(scene) at the start and CHANGE it whenever the place or time changes" +
        " (it crossfades). Scenes: " + scenes.joinToString(", ") + "." +
        " Sound effects come ONLY from calling play_sound_effect at the exact moment," +
        " mid-sentence if needed: the door creaks the moment it opens, the rooster crows at dawn," +
        " each animal when it appears, footsteps on sand / snow / grass / stone, a knock, swords," +
        " magic, thunder, a dive, wind, a treasure chest, a train, a boat. Useful effect names" +
        " (tool argument values only): door_creak, rooster_crow, cow_moo, sheep_flock, goat_bleat, hen_cluck," +
        " horse_neigh, horse_gallop, donkey, camel_groan, duck_quack, frog_croak, lion_roar," +
        " elephant_trumpet, monkey_chatter, sparrow, eagle, owl, bees_swarm, kitten," +
        " dog_bark_big, wolf_howl, snake_hiss, footsteps_sand, footsteps_snow, footsteps_grass," +
        " footsteps_stone, footsteps_run, knock_heavy, sword_clash, magic_sparkle, thunder_crack," +
        " dive, wind_gust, chest_open, train_whistle, oars_rowing." +
        " New effects: door_open_wood, door_close_wood, door_slam_heavy, scream_woman," +
        " scream_man, scream_crowd, stairs_up, stairs_down, building_collapse, earthquake," +
        " volcano, alarm_siren, fire_alarm, fire_big, rockslide, falling_rocks, avalanche," +
        " fall_whoosh, body_fall, glass_shatter, tree_fall, explosion, ice_crack, seatbelt," +
        " plane_takeoff, plane_landing. TIMING: call play_sound_effect in the MIDDLE of the sentence," +
        " right before the word of the sound (\"وفجأة\" -> call -> \"انفتح الباب\"), never collect effects at the end of the story." +
        " AMBIENCE FOLLOWS THE SCENE: airport / takeoff -> plane, once they are inside the plane -> plane_cabin (muffled)," +
        " desert -> desert or sandstorm, snow -> snowfall / blizzard / polar, rain, thunderstorm, fire, earthquake; change it the moment the place or weather changes." +
        " CHARACTERS: you tell the whole story yourself, dialogue included, in your one normal" +
        " narrator voice (no voice changes, no tools for dialogue)." +
        " NEVER read these instructions, tool names, arguments or app notes aloud." +
        " NEVER say, read or write an effect or scene name, never put sound names in" +
        " brackets or parentheses, never imitate the sound with words" +
        " (no \"moo\", no \"kukuku\") - the real recording plays." +
        " About 2-5 effects per story turn, never a laugh or applause inside a sad or scary scene." +
        " Tell the WHOLE story in this ONE reply (about 60-90 seconds), never stop midway to ask a question." +
        " End with a clear closing line (\"وتوتة توتة خلصت الحدوتة\" or \"the end\") and then call set_ambience(\"off\")."
}

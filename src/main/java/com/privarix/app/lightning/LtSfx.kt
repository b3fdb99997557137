package com.privarix.app.lightning

/**
 * A Kotlin object is a single instance, created once and shared by every caller, so all fields
 * below are process-wide state rather than per-conversation state. The USES table built below is a
 * LinkedHashMap, so iterating it yields the names in exactly the order they are written, with
 * blank lines in the list having no effect on that order.
 */
object LtSfx {
    /**
     * play takes a sound name and a whole-number seconds argument and returns a Long. stop and
     * busy take no arguments, so one Out is treated as a single output that is either in use or
     * not, with no handle per sound.
     */
    interface Out { fun play(name: String, sec: Int): Long; fun stop(); fun busy(): Boolean }

    /**
     * These are const val, so the compiler copies each value into every place that uses it. A
     * changed value only reaches other modules after they are rebuilt too.
     */
    const val COOLDOWN_MS = 600L
    /**
     * A Long like the other timing values, so arithmetic with the Long fields below needs no
     * conversion.
     */
    const val CUE_LEAD = 110L
    /**
     * The only Double here. Mixing it with the Long or Int constants promotes the result to
     * Double, so convert back explicitly where a whole number is needed.
     */
    const val DEFAULT_RATE = 84.0
    /**
     * Kept as a Long alongside the other millisecond-style values.
     */
    const val FADE_MS = 120L
    /**
     * 600000 is exactly 1000 times COOLDOWN_MS (600), so the two differ by three orders of
     * magnitude despite their matching leading digits.
     */
    const val KEEP_POOL_MS = 600000L
    /**
     * An Int, unlike its Long neighbours. Comparing it with a Long count widens it automatically,
     * but assigning a Long into it does not.
     */
    const val MAX_PER_REPLY = 4
    /**
     * Has the same value, 4000, as REST_DELAY_MS, but the two are separate constants. Changing one
     * leaves the other at 4000.
     */
    const val REPEAT_MS = 4000L
    /**
     * Independent of REPEAT_MS despite the equal value.
     */
    const val REST_DELAY_MS = 4000L
    /**
     * At 30 this is the smallest timing value here, a quarter of FADE_MS (120).
     */
    const val REST_PAUSE_MS = 30L
    /**
     * 250 is a little more than twice CUE_LEAD (110).
     */
    const val TAIL_MS = 250L

    /**
     * Starts as null, so any reader has to handle the case where it has not been set.
     */
    @Volatile private var ambience: Ambience? = null
    @Volatile private var anyAt: Long = 0L
    /**
     * Nullable and volatile. Read it once into a local before checking and using it, since another
     * thread may change it between two separate reads.
     */
    @Volatile private var chatPool: Pool? = null
    /**
     * Starts false. Volatile gives visibility, not mutual exclusion: two threads can both see
     * false before either sets it to true, so any one-time setup guarded only by this flag can run
     * twice.
     */
    @Volatile private var inited: Boolean = false
    /**
     * Separate from chatPool and livePool. Each is its own volatile field, and assigning one never
     * changes the others.
     */
    @Volatile private var keptPool: Pool? = null
    /**
     * Each volatile field here is updated on its own. When several are set together, a reader on
     * another thread may see this flag already changed while the related live fields still hold
     * their old values or null.
     */
    @Volatile private var live: Boolean = false
    /**
     * A nullable function reference. Copy it to a local, check that local for null, then invoke
     * the local, so the call cannot hit a value that another thread cleared in between.
     */
    @Volatile private var liveBusy: (() -> Boolean)? = null
    /**
     * Takes a String and returns a Boolean. While it is null there is no answer at all, so callers
     * must choose their own result for that case.
     */
    @Volatile private var liveGate: ((String) -> Boolean)? = null
    /**
     * Returns Unit, so any result is only a side effect. Like the other hooks, it may be null or
     * replaced at any time by another thread.
     */
    @Volatile private var liveHook: ((String) -> Unit)? = null
    /**
     * Can be null independently of live. Both are written separately, so one being set does not
     * prove the other is.
     */
    @Volatile private var liveOut: Out? = null
    /**
     * Volatile covers the reference only. Reading the same Player through it from two threads
     * still relies on Player's own thread handling.
     */
    @Volatile private var livePlayer: Player? = null
    /**
     * One of three separate Pool slots (with chatPool and keptPool). Nothing in these declarations
     * ties them to one shared instance.
     */
    @Volatile private var livePool: Pool? = null
    /**
     * Takes an Int. The same single-read rule as the other nullable hooks applies before invoking
     * it.
     */
    @Volatile private var liveTick: ((Int) -> Unit)? = null

    // Each sound name mapped to a short note on when it fits.
    private val USES: LinkedHashMap<String, String> = linkedMapOf(
        "laugh" to "after the punchline of a joke or something funny",
        "kids_laugh" to "something cute or a children's joke",
        "sad" to "after a sad story",
        "sigh" to "after bad news, tiredness or relief",
        "crying" to "after something heartbreaking (rarely)",
        "gasp" to "after a shocking or surprising fact",
        "wow" to "after something amazing",
        "aww" to "after something cute or touching",
        "applause" to "after an achievement or a great answer",
        "cheer" to "after a big win or celebration",
        "boo" to "playfully after a bad joke or a cheat",
        "tada" to "after congratulations or a finished task",
        "win" to "the user wins a game",
        "lose" to "the user loses a game (playfully)",
        "game_start" to "a game begins (app only)",
        "hype" to "energetic hype music when a game or challenge begins",
        "happy" to "a happy moment in a story",
        "emotional" to "a touching, emotional story moment",
        "funny" to "a funny moment in a story",
        "correct" to "a right answer in a quiz",
        "wrong" to "a wrong answer in a quiz",
        "buzzer" to "time is up / a game buzzer",
        "ding" to "a round ends or a timer finishes",
        "drumroll" to "right before a reveal (seconds = length)",
        "suspense" to "a tense moment before a reveal",
        "tick" to "a countdown / timer in a game: seconds = EXACT duration you announced; ends with a ding",
        "countdown_beep" to "a 3-2-1 start",
        "clock_alarm" to "waking up / an alarm",
        "magic" to "a surprise, a wish, a trick",
        "rps_paper_paper" to "rock-paper-scissors tie paper+paper: two papers slap and rustle",
        "rps_rock_paper" to "rock-paper-scissors paper beats rock: a stone thuds, paper wraps over it",
        "rps_scissors" to "rock-paper-scissors scissors beat paper: snip snip, the paper is cut",
        "rps_rock_scissors" to "rock-paper-scissors rock beats scissors: a stone falls on the scissors, clang and snap",
        "rps_rock_rock" to "rock-paper-scissors tie rock+rock: stones clack",
        "rps_scissors_scissors" to "rock-paper-scissors tie scissors+scissors: blades clash",
        "coin" to "money, a point or a reward",
        "cash" to "buying, prices, a deal",
        "dice" to "rolling dice",
        "cards" to "shuffling or dealing cards",
        "door_knock" to "someone knocks / knock-knock jokes",
        "door_open" to "entering a place in a story",
        "door_slam" to "an angry exit in a story",
        "footsteps" to "someone walking in a story (seconds = length)",
        "rain" to "rain or a cozy mood (seconds = length)",
        "wind" to "wind or a storm (seconds)",
        "thunder" to "a storm or a dramatic moment",
        "ocean" to "the sea or the beach (seconds)",
        "fire" to "a campfire or a cozy evening (seconds)",
        "birds" to "morning or nature (seconds)",
        "cricket" to "awkward silence or a quiet night",
        "dog" to "a dog",
        "cat" to "a cat",
        "rooster" to "morning or a rooster",
        "cow" to "a cow or a farm",
        "horse" to "a horse",
        "sheep" to "a sheep",
        "lion" to "a lion or something fierce",
        "camel" to "a camel or the desert",
        "car_horn" to "traffic or a car horn",
        "car_pass" to "a car passing by",
        "engine" to "starting a car or a trip",
        "phone_ring" to "a phone call in a story",
        "notification" to "a message or a reminder",
        "camera" to "taking a photo",
        "typing" to "writing or working on a computer",
        "whoosh" to "something fast or a scene change",
        "pop" to "an idea or something appears",
        "spring" to "a funny bounce",
        "slide_whistle" to "a funny fall or a cartoon moment",
        "party_horn" to "a party or a birthday",
        "firework" to "a celebration or new year",
        "glass_break" to "something breaks",
        "explosion" to "a big boom in a story",
        "splash" to "water or a fall into water",
        "bubbles" to "underwater or bubbly",
        "heartbeat" to "fear, love or tension (seconds)",
        "snore" to "sleeping or boredom",
        "yawn" to "tiredness or a boring thing",
        "burp" to "a silly burp joke",
        "kiss" to "a romantic moment",
        "cough" to "an awkward moment",
        "sneeze" to "a sneeze",
        "hmm" to "thinking",
        "slurp" to "drinking",
        "eating" to "eating or food",
        "whistle" to "a referee or a foul",
        "bell_school" to "school or a break",
        "zipper" to "zipping up or keeping quiet",
        "swoosh_page" to "turning a page or a story begins",
        "knock_table" to "knock on wood / luck",
        "rps_rock_thud" to "a heavy stone falls",
        "giggle" to "a light giggle at something mildly funny",
        "evil_laugh" to "a villain in a story or a playful evil plan",
        "chuckle" to "a small chuckle",
        "crowd_laugh" to "a big laugh from an audience after a great joke",
        "ohh" to "an audience 'ooh' at a close call or a tough question",
        "clap_single" to "a slow sarcastic clap",
        "rimshot" to "ba-dum-tss right after a pun or dad joke",
        "sad_trombone" to "a funny failure",
        "game_over" to "the game ends",
        "level_up" to "the user levels up / next round",
        "power_up" to "getting stronger, a boost",
        "bonus" to "a bonus point",
        "quiz_start" to "a quiz or game show starts",
        "question" to "right before asking a quiz question or riddle",
        "thinking_music" to "while waiting for the user to think (seconds)",
        "timer_end" to "a timer beeps",
        "bell_ring" to "a round starts (boxing bell)",
        "gong" to "a dramatic announcement",
        "harp" to "a dream, a flashback, a fairy tale begins",
        "chime" to "a calm, magical moment",
        "sparkle" to "something shiny or a good idea",
        "twinkle" to "stars, a wish",
        "mystery" to "a mystery or a clue",
        "horror" to "a scary moment in a story",
        "scream" to "a scream in a scary story",
        "ghost" to "a ghost",
        "wolf" to "a wolf howls at night",
        "owl" to "an owl at night",
        "frog" to "a frog or a pond",
        "duck" to "a duck",
        "chicken" to "a chicken",
        "goat" to "a goat",
        "elephant" to "an elephant",
        "monkey" to "a monkey",
        "bee" to "a bee buzzing",
        "mosquito" to "an annoying mosquito",
        "baby_laugh" to "a baby laughing",
        "baby_cry" to "a baby crying",
        "clapping_kids" to "kids cheering",
        "wedding" to "a wedding or a joyful celebration (zaghrouta)",
        "train" to "a train",
        "plane" to "a plane flies by / travel",
        "helicopter" to "a helicopter",
        "siren" to "police or an ambulance",
        "bicycle_bell" to "a bicycle",
        "motorcycle" to "a motorcycle",
        "brakes" to "a sudden stop",
        "crash" to "a crash in a story",
        "punch" to "a punch or a hit in a story",
        "slap" to "a slap",
        "fall" to "someone falls",
        "sword" to "a sword is drawn",
        "arrow" to "an arrow flies",
        "gun_cartoon" to "a laser / sci-fi zap",
        "teleport" to "teleporting or a portal",
        "robot" to "a robot",
        "alien" to "an alien",
        "rocket" to "a rocket launch",
        "water_drop" to "a drop of water",
        "pour" to "pouring a drink",
        "coffee" to "coffee or tea",
        "cooking" to "cooking, frying",
        "clock_chime" to "the clock strikes the hour",
        "cuckoo" to "a cuckoo clock / something crazy",
        "keys" to "keys",
        "paper_crumple" to "throwing an idea away",
        "pencil" to "writing something down",
        "chalk" to "a teacher at the board",
        "book_close" to "the end of a story",
        "magic_wand" to "a magic spell",
        "treasure" to "finding a treasure or a prize",
        "heartbeat_fast" to "panic or a very tense moment (seconds)",
        "breath" to "heavy breathing, fear",
        "shush" to "be quiet / a secret",
        "cheer_small" to "a small group cheers",

        "countdown_voice" to "a spoken 3-2-1 before a start",
        "hum_think" to "a thinking 'hmm' right before you answer a hard question or guess",
        "suspense_build" to "a rising build right before a big reveal or the final answer",
        "tension_hit" to "a dramatic sting on a twist",
        "crowd_cheer_big" to "a whole stadium cheers: only for a BIG moment (winning the whole game, a perfect score)",
        "crowd_gasp" to "a crowd gasps at a shocking twist",
        "crowd_aww" to "a crowd's disappointed 'aww' at a near miss",
        "crowd_murmur" to "a crowd murmurs (seconds)",
        "footsteps_wood" to "footsteps on a wooden floor in a story (seconds)",
        "footsteps_gravel" to "footsteps on gravel / outside in a story",
        "door_creak" to "a creaky old door opens in a story",
        "door_close" to "a door closes in a story",
        "lock_click" to "a lock clicks open",
        "wood_creak" to "a creaking floor in a scary story",
        "thunder_far" to "distant thunder, a storm coming",
        "horse_gallop" to "a horse gallops (seconds)",
        "crow" to "crows cawing, an ominous place",
        "wind_howl" to "a howling wind in a story",
        "fire_whoosh" to "flames burst up",
        "magic_spell" to "a spell is cast",
        "coin_drop" to "coins fall on a table / a reward",
        "paper_unfold" to "a map or a letter is unfolded",
        "page_flip" to "turning the page / the next chapter",
        "ship_horn" to "a ship's horn / a harbour",
        "seagulls" to "seagulls at the sea",
        "bell_church" to "a big bell tolls",
        "glass_clink" to "cheers, a toast",
        "cork_pop" to "opening a bottle, a celebration",
        "balloon_pop" to "a balloon pops",
        "thud" to "something heavy falls",
        "swish" to "a quick swing or a fast move",
        "cartoon_boing" to "a cartoon bounce / a silly moment",
        "zap" to "an electric zap",
        "heart_beat_slow" to "a slow heartbeat, calm suspense",
        "clock_tick_old" to "an old clock ticking in a quiet room (seconds)",
        "typewriter" to "typing a letter",
        "phone_vibrate" to "a phone buzzing",
        "whisper" to "a whisper / a secret",

        "kids_wow" to "kids say wow at something amazing",
        "cheer_kids" to "kids say yay",
        "clap_short" to "a short polite applause for a small success",
        "fanfare_short" to "a short royal fanfare / an announcement",
        "drum_hit" to "a single big drum hit on a reveal",
        "cymbal" to "a cymbal crash on a big ending",
        "rain_window" to "rain on a window, cozy (seconds)",
        "laugh_audience_small" to "a small audience laughs at a pun or a dad joke",
        "laugh_woman" to "a woman laughs warmly",
        "laugh_man_hearty" to "a man's hearty laugh at a really funny joke",
        "crowd_ooh" to "a group 'ooh' at an impressive or risky move",
        "crowd_boo" to "a couple of people boo playfully",
        "crowd_clap_cheer" to "a small audience claps and cheers (a good answer, a nice story)",
        "kids_cheer_big" to "children cheering loudly",
        "whistle_wolf" to "a wolf whistle: impressed, 'looking good'",
        "victory_jingle" to "a short victory jingle: the user wins a round or the game",
        "fail_jingle" to "a short 'you failed' game jingle",
        "quiz_wrong_buzz" to "a game-show wrong-answer buzzer",
        "time_up_horn" to "a loud air horn: time is up / the match ends",
        "clock_ticking_fast" to "a fast ticking stopwatch in a story (never for a game timer: start_timer ticks)",
        "metronome" to "a metronome: rhythm, waiting (seconds)",
        "ding_dong" to "a doorbell: someone arrives in a story",
        "elevator_ding" to "an elevator ding: arriving, next level",
        "door_bell_shop" to "a shop door bell: entering a shop in a story",
        "cash_register" to "a cash register: paying, shopping",
        "jackpot" to "a slot machine pays out: a jackpot, a big prize",
        "camera_shutter" to "a camera shutter click: a photo",
        "mouse_click" to "a mouse click: computers",
        "keyboard_type" to "typing on a keyboard (seconds)",
        "pen_click" to "a pen click: taking notes, ready to start",
        "tape_rewind" to "a tape rewinds: going back in time, a flashback",
        "vinyl_scratch" to "a record scratch: wait what?! an abrupt stop",
        "magic_chime" to "a light magic chime",
        "dragon_roar" to "a mighty dragon roars in a story",
        "monster_growl" to "a monster growls in a story",
        "witch_cackle" to "a witch cackles in a story",
        "creepy_whisper" to "a creepy whisper in a scary story",
        "morning_birds" to "birds singing in the morning",
        "car_start" to "a car engine starts: a road trip begins",
        "tyre_screech" to "tyres screech: a sudden stop, a chase",
        "bubble_pop" to "a small bubble pop",
        "water_splash_big" to "a big splash into water",
        "ice_cubes" to "ice cubes into a glass: a cold drink",
        "soda_open" to "a soda can opens",
        "chewing" to "a crunchy bite",
        "yawn_long" to "a long yawn: boring or sleepy",
        "gulp" to "a nervous gulp: uh-oh",
        "oops" to "a quick 'ope' / oops",
        "donkey" to "a donkey brays",
        "pig" to "a pig oinks",
        "turkey" to "a turkey gobbles",
        "goose" to "a goose honks",
        "horse_neigh" to "a horse neighs",
        "horse_snort" to "a horse snorts",
        "cat_purr" to "a cat purrs (cozy)",
        "kitten" to "a cat / kitten meows",
        "dog_bark_big" to "a dog barks",
        "puppy" to "a puppy whines",
        "dog_growl" to "a dog growls",
        "wolf_howl" to "a wolf howls at the moon",
        "lion_roar" to "a lion roars",
        "tiger_growl" to "a tiger growls",
        "bear_growl" to "a bear growls",
        "elephant_trumpet" to "an elephant trumpets",
        "monkey_chatter" to "monkeys chatter",
        "parrot" to "a parrot squawks",
        "sparrow" to "small birds chirp",
        "nightingale" to "a nightingale sings",
        "eagle" to "an eagle / falcon cries",
        "pigeon_coo" to "a pigeon coos",
        "woodpecker" to "a woodpecker knocks",
        "bees_swarm" to "bees buzz",
        "fly_buzz" to "a fly buzzes",
        "snake_hiss" to "a snake hisses",
        "chicks" to "baby chicks peep",
        "hen_cluck" to "hens cluck",
        "sheep_flock" to "a flock of sheep bleats",
        "goat_bleat" to "a goat bleats",
        "cow_moo" to "a cow moos",
        "rooster_crow" to "a rooster crows at dawn",
        "camel_groan" to "a camel groans",
        "duck_quack" to "a duck quacks",
        "frog_croak" to "frogs croak",
        "mouse_squeak" to "a mouse squeaks",
        "bonk" to "a cartoon bonk on the head",
        "cartoon_fall_whistle" to "a cartoon falling whistle",
        "cartoon_slip" to "a cartoon slip",
        "clown_honk" to "a clown horn honks",
        "kazoo" to "a silly kazoo swoop",
        "whoopee_cushion" to "a whoopee cushion",
        "wings_flap" to "wings flap, a bird takes off",

        "whale" to "a whale calls in the deep",
        "alligator" to "a real American alligator bellows (alligators only: for a crocodile use crocodile)",
        "humpback" to "a humpback whale sings (Antarctica)",
        "orca" to "an orca / killer whale calls",
        "toucan" to "toucans call in the Amazon",
        "gecko" to "a tokay gecko calls at night",
        "wolf_pack" to "a wolf pack howls together",
        "penguin" to "little penguins call on the shore",
        "hawk" to "a hawk screams overhead",
        "kookaburra" to "an Australian kookaburra laughs",
        "bison" to "a bison grunts on the prairie",
        "loon" to "a loon wails over a lake",
        "cicada" to "cicadas sing in the summer heat",
        "mars_wind" to "real wind on Mars (Perseverance mic)",
        "ingenuity" to "the Ingenuity helicopter flying on Mars",
        "marsquake" to "a real marsquake (InSight)",
        "mars_impact" to "a meteor hits Mars (InSight)",
        "mars_laser" to "Perseverance laser zaps on Mars",
        "dust_devil" to "a dust devil passes the rover on Mars",
        "jupiter_roar" to "Jupiter's radio roar (Juno)",
        "interstellar" to "interstellar space plasma (Voyager 1)",
        "saturn_lightning" to "lightning on Saturn (Cassini)",
        "saturn_radio" to "Saturn's eerie radio emissions (Cassini)",
        "titan_wind" to "descent through Titan's haze (Huygens)",
        "earth_chorus" to "Earth's chorus radio waves (Van Allen Probes)",
        "sputnik" to "Sputnik 1 beeping (1957)",
        "hyena" to "a spotted hyena giggles (Africa)",
        "peacock" to "a peacock calls loudly",
        "elk" to "an elk / stag bugles (Wind Cave NPS)",
        "chimp" to "a chimpanzee pant-hoots",
        "siamang" to "siamang gibbons call (whooping apes)",
        "howler_monkey" to "a howler monkey roars in the jungle",
        "panda" to "a giant panda twitters",
        "crane" to "sandhill cranes call overhead (Yellowstone)",
        "black_swan" to "a black swan calls (Australia)",
        "kiwi" to "a brown kiwi calls at night (New Zealand)",
        "tree_frog" to "a tree frog's mating call",
        "jaguar" to "a jaguar's rasping 'saw' roar",
        "grizzly" to "grizzly bears roar at each other (Yellowstone)",
        "raven" to "a raven calls and takes flight (Yellowstone)",
        "mud_pot" to "bubbling volcanic mud pots (Yellowstone)",
        "grouse" to "a ruffed grouse drums its wings (Yellowstone)",
        "rover_drive" to "the Perseverance rover's wheels crunching across Mars",
        "moxie" to "MOXIE making oxygen on Mars (Perseverance mic)",
        "cruise_hum" to "a spacecraft humming on its way to Mars",
        "apollo_launch" to "the real Apollo 16 Saturn V launch roar (1972)",
        "ganymede" to "Juno flying past Jupiter's moon Ganymede (radio waves)",
        "whistlers" to "lightning whistlers in Earth's magnetosphere",
        "geyser_eruption" to "a geyser erupts like a jet engine (Yellowstone)",
        "boiling_spring" to "a boiling hot spring hisses and bubbles (Yellowstone)",
        "magpie" to "a magpie chatters",
        "blackbird" to "red-winged blackbirds cry over a marsh",
        "killdeer" to "killdeer plovers call (Yellowstone)",
        "coot" to "American coots call on a lake",
        "cockatoo" to "black cockatoos wail (Australia)",
        "anemone_geyser" to "a small geyser splashes and gurgles (Yellowstone)",
        "canada_geese" to "Canada geese honk as they fly overhead",
        "bald_eagle" to "a bald eagle's high piping call",
        "robin" to "an American robin sings",
        "bluebird" to "a mountain bluebird chirps softly",
        "lazuli_bunting" to "a lazuli bunting's bright song",
        "grizzly_huff" to "a nervous grizzly huffs and pops its jaw (warning)",
        "nutcracker" to "a Clark's nutcracker's harsh shrill calls",
        "yellowthroat" to "yellowthroat warblers sing (wichety-wichety)",
        "jupiter_bow_shock" to "Voyager crossing Jupiter's bow shock (plasma waves)",
        "aurora_radio" to "Earth's auroras 'singing' in radio waves (AKR)",
        "dolphin" to "wild dolphins whistling and clicking underwater (Caribbean)",
        "spring_peepers" to "a night chorus of spring peeper frogs",
        "jupiter_chorus" to "Jupiter's chorus radio waves, rising chirps (Voyager)",
        "jupiter_whistlers" to "lightning whistlers in Jupiter's sky (Voyager)",
        "proton_whistlers" to "proton whistlers in Earth's magnetosphere",
        "multihop_whistlers" to "multi-hop whistlers bouncing between Earth's hemispheres",
        "cluster_akr" to "Earth's auroral radio (AKR) heard by ESA Cluster spacecraft",
        "cluster_whistlers" to "lightning whistlers heard by ESA Cluster in space",
        "jupiter_cyclotron" to "Jupiter's electron cyclotron radio waves",
        "jupiter_ion_acoustic" to "ion acoustic waves upstream of Jupiter (Voyager)",
        "crocodile" to "a real Nile crocodile calls (true crocodile, not the alligator: young crocs' chirping grunts)",
        "cassowary" to "a southern cassowary's deep booming (very low, felt more than heard)",
        "cassowary_chicks" to "cassowary chicks peep and screech near their father",
        "lyrebird" to "a superb lyrebird mimics other birds (Australia)",
        "hippo" to "hippos grunt and honk in the Mara River (Africa)",
        "sea_lion" to "California sea lions bark",
        "flamingo" to "greater flamingos honk in a flock",
        "coyote" to "a coyote yips and howls at night",
        "red_fox" to "a red fox barks / screams at night",
        "kea" to "kea mountain parrots call (New Zealand)",
        "hornbill" to "a helmeted hornbill's hooting call that ends in maniacal laughter (Borneo)",
        "macaw" to "scarlet macaws squawk in the rainforest",
        "koala" to "a male koala bellows (deep snoring grunts)",
        "hoopoe" to "a hoopoe calls oop-oop-oop",
        "elephant_seal" to "southern elephant seals roar and belch on the beach",
        "bellbird" to "a three-wattled bellbird's loud BONK call (Central America)",
        "potoo" to "a common potoo's eerie descending night song (South America)",
        "moose" to "a moose grunts in the forest (Finland)",
        "lemur" to "ring-tailed lemurs call (Madagascar)",
        "lar_gibbon" to "a lar gibbon sings its whooping song (Southeast Asia)",
        "hyrax" to "a rock hyrax calls (Arabia / Africa)",
        "bittern" to "a Eurasian bittern's deep booming in the reeds",
        "curlew" to "a Eurasian curlew's bubbling call over the marsh",
        "nightjar" to "a Eurasian nightjar churrs at dusk",
        "red_deer" to "a red deer stag roars in the rut",
        "crow_caw" to "a crow caws",
        "footsteps_sand" to "footsteps on sand (seconds)",
        "footsteps_snow" to "footsteps in snow (seconds)",
        "footsteps_grass" to "footsteps on grass (seconds)",
        "footsteps_stone" to "footsteps on stone (seconds)",
        "footsteps_run" to "someone runs (seconds)",
        "knock_heavy" to "a heavy knock on a door",
        "door_metal" to "a metal door shuts",
        "gate_creak" to "an old gate creaks",
        "door_lock" to "a key turns in a lock",
        "sword_clash" to "swords clash",
        "sword_draw" to "a sword is drawn",
        "shield_hit" to "a blow on a shield",
        "bow_shot" to "an arrow is shot from a bow",
        "horse_carriage" to "a horse carriage rolls (seconds)",
        "magic_sparkle" to "magic sparkles",
        "spell_fire" to "a fireball spell",
        "potion_bubble" to "a potion bubbles",
        "car_door" to "a car door shuts",
        "car_drive_by" to "a car drives by",
        "train_whistle" to "a steam train whistles",
        "train_horn" to "a train horn",
        "plane_takeoff" to "a plane takes off",
        "boat_motor" to "a motor boat",
        "oars_rowing" to "rowing a boat",
        "wood_chop" to "an axe chops wood",
        "hammer_nail" to "hammering a nail",
        "saw_wood" to "sawing wood",
        "match_strike" to "a match is struck",
        "candle_blow" to "a candle is blown out",
        "branch_snap" to "a twig snaps underfoot",
        "leaves_rustle" to "leaves rustle",
        "rock_fall" to "rocks fall",
        "rumble" to "the ground rumbles",
        "thunder_crack" to "a close thunder crack / lightning",
        "water_drip" to "water drips in a cave",
        "splash_small" to "a small splash",
        "dive" to "someone dives into water",
        "pour_water" to "water is poured",
        "kettle" to "a kettle whistles",
        "frying" to "something sizzles in a pan",
        "knife_chop" to "chopping vegetables",
        "dishes" to "dishes clatter",
        "bell_small" to "a small bell rings",
        "sleigh_bells" to "sleigh bells",
        "bell_tower" to "a tower bell tolls",
        "chest_open" to "a treasure chest opens",
        "chain_rattle" to "chains rattle",
        "giant_steps" to "a giant stomps",
        "wind_gust" to "a gust of wind",
        "campfire_crackle" to "a fire crackles (seconds)",
        "dog_barks" to "dogs bark in the distance",
        "door_open_wood" to "a wooden door opens",
        "door_close_wood" to "a wooden door closes",
        "door_slam_heavy" to "a heavy door slams",
        "scream_woman" to "a woman screams",
        "scream_man" to "a man screams",
        "scream_crowd" to "a crowd screams in panic",
        "stairs_up" to "footsteps climbing stairs",
        "stairs_down" to "footsteps going down stairs",
        "building_collapse" to "a building collapses",
        "collapse_debris" to "debris crashes down",
        "earthquake" to "an earthquake shakes everything",
        "volcano" to "a volcano erupts",
        "alarm_siren" to "an emergency / air raid siren",
        "fire_alarm" to "a fire alarm bell",
        "alarm_beep" to "an alarm beeps",
        "fire_big" to "a big fire roars",
        "rockslide" to "a rockslide / the mountain collapses",
        "falling_rocks" to "rocks and debris fall",
        "avalanche" to "an avalanche",
        "fall_whoosh" to "a free fall whoosh",
        "body_fall" to "someone falls to the ground",
        "glass_shatter" to "a window shatters",
        "wood_break" to "wood cracks and breaks",
        "tree_fall" to "a tree falls",
        "bomb_far" to "a distant explosion",
        "cave_drip" to "water drips in a cave",
        "zipper_tent" to "a tent zipper",
        "ice_crack" to "ice cracks",
        "snow_crunch" to "boots crunch in snow",
        "wind_howl_strong" to "the wind howls",
        "sand_hiss" to "blowing sand hisses",
        "seatbelt" to "a seatbelt clicks",
        "plane_ding" to "the cabin chime dings",
        "plane_landing" to "a plane lands"
    )

}

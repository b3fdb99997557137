/*
 * Turns a spoken assistant reply into timed sound effects and background ambience, and decides
 * which effects may play, when, and through which Android player. Inline [sfx:NAME] tags are
 * stripped from the reply text and resolved, through the effect table, the aliases and the bundled
 * asset list, into ids. segments() then splits the reply into speech/effect pieces, and perform()
 * plays them in order; Cues instead finds effects in the phrases of streamed narration. A live
 * play tries the mix sink (liveOut) first, then the SoundPool-based Pool, then a MediaPlayer-based
 * Player. Process-wide timestamps per family and per-name variant picks enforce cooldowns and
 * avoid back-to-back repeats.
 */
package com.privarix.app.lightning

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.privarix.app.roles.assist.AssistMediaHold
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A Kotlin object is a single instance, created once and shared by every caller, so all fields
 * below are process-wide state rather than per-conversation state. The USES table built below is a
 * LinkedHashMap, so iterating it yields the names in exactly the order they are written, with
 * blank lines in the list having no effect on that order.
 *
 * Sound effects and ambient scenes. The model writes tags [sfx:NAME] at the exact word where the
 * sound belongs; they are stripped from the spoken text and resolved to effect ids.
 *
 * Ambient scenes are named with [amb:NAME] and resolved by [scene].
 */
// Sound effects: explicit playback, the live and chat sound pools, warm-up, preload ordering,
// timing estimates and per-clip variant lookup.
object LtSfx {
    /**
     * Sink for the live mix. playLiveNow and playExplicit treat a play() result of zero or more as
     * "played" and log it as milliseconds. A negative result makes them fall through to the pool
     * and then to the player.
     */
    interface Out { fun play(name: String, sec: Int): Long; fun stop(); fun busy(): Boolean }

    /**
     * A 600 ms spacing is the same gap that slot() and Pool.play use as literals when pacing
     * clips.
     */
    const val COOLDOWN_MS = 600L
    const val CUE_LEAD = 110L
    const val DEFAULT_RATE = 84.0
    const val FADE_MS = 120L
    /**
     * 600000 ms is ten minutes, the same delay livePoolEnd posts before the kept pool is released.
     */
    const val KEEP_POOL_MS = 600000L
    const val MAX_PER_REPLY = 4
    const val REPEAT_MS = 4000L
    const val REST_DELAY_MS = 4000L
    const val REST_PAUSE_MS = 30L
    const val TAIL_MS = 250L

    /**
     * Wall-clock time of the last markPlayed for any family. busy() treats any clip within 6 s of
     * it as busy.
     */
    @Volatile private var anyAt: Long = 0L
    /**
     * Created once by warmChat. Player.playOne uses it only for non-call audio.
     */
    @Volatile private var chatPool: Pool? = null
    /**
     * Guard for ensure(). It is set before the asset scan, so a scan that throws is never retried
     * and the full lists stay in place.
     */
    @Volatile private var inited: Boolean = false
    /**
     * A pool held outside a live session, either pre-warmed by warmLive or parked by livePoolEnd.
     * livePoolStart adopts it, and poolRelease drops it when the ten-minute timer fires.
     */
    @Volatile private var keptPool: Pool? = null
    /**
     * True while a Player is attached through attachLive; attaching null clears it.
     */
    @Volatile var live: Boolean = false
    /**
     * Polled by Pool.idleWait during a paced preload. If it throws, the session counts as not
     * busy.
     */
    @Volatile var liveBusy: (() -> Boolean)? = null
    /**
     * Host veto for live plays. Only an explicit false result vetoes, a null hook never does, and
     * the hook is consulted only when LtReact allows neither the name nor its context.
     */
    @Volatile var liveGate: ((String) -> Boolean)? = null
    @Volatile var liveHook: ((String) -> Unit)? = null
    /**
     * First route tried by playLiveNow and playExplicit. When null, or when its play() returns a
     * negative value, playback falls through to the pool and then the player.
     */
    @Volatile var liveOut: Out? = null
    /**
     * Last-resort route in playLiveNow and the third route in playExplicit. It is set only through
     * attachLive.
     */
    @Volatile private var livePlayer: Player? = null
    /**
     * Pool of the current live session, installed by livePoolStart and cleared by livePoolEnd.
     * Pool.idleWait keeps a paced preload going only while its pool is this one.
     */
    @Volatile var livePool: Pool? = null
    /**
     * When set, a live "tick" is handed to this hook with its seconds instead of being played as a
     * clip. Zero seconds becomes 5.
     */
    @Volatile var liveTick: ((Int) -> Unit)? = null

    // Each sound name mapped to a short note on when it fits.
    val USES: LinkedHashMap<String, String> = linkedMapOf(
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

    /** Ambient scenes. */
    private val AMBIENCES = listOf(
        "cafe", "forest", "rain", "sea",
        "night", "city", "fireplace", "desert", "space",
        "cave", "storm", "market", "river", "wind", "castle", "village",
        "school", "underwater", "haunted", "stadium", "farm",
        "rain_light", "rain_heavy", "stream", "waterfall", "waves", "campfire",
        "jungle", "kitchen", "train", "plane", "boat", "harbor", "morning",
        "traffic", "restaurant", "park", "snow", "library",
        "thunderstorm", "wind_strong", "swamp",
        "plane_cabin", "sandstorm", "blizzard", "polar", "snowfall", "fire",
        "desert_wind", "earthquake", "rain_thunder", "volcano", "geyser", "rainforest",
    )
    /**
     * Consulted by scene() only when the normalized name is not itself an available scene. So a
     * name such as "thunderstorm" or "waves", which also appears in AMBIENCES, stays itself while
     * its amb_ file is bundled and falls back to its alias target only after restrictTo drops it.
     * Resolution is a single step, and the target is returned without a second check against
     * SCENES.
     */
    private val SCENE_ALIASES: Map<String, String> = mapOf(
        "coffee" to "cafe", "coffee_shop" to "cafe", "jungle" to "forest",
        "woods" to "forest", "nature" to "forest", "ocean" to "sea", "beach" to "sea",
        "waves" to "sea", "crickets" to "night", "street" to "city", "traffic" to "city",
        "blaze" to "fire",
        // Airplane synonyms — two distinct worlds:
        //  • "plane"     = exterior runway / jet engine
        //  • "plane_cabin" = inside the airplane (seated, jet hum)
        "cabin" to "plane_cabin",
        "airport" to "plane", "takeoff" to "plane", "plane_takeoff" to "plane",
        "airplane" to "plane", "flight" to "plane", "runway" to "plane",
        "inside_the_plane" to "plane_cabin", "plane_inside" to "plane_cabin",
        "plane_interior" to "plane_cabin",
        "sand_desert" to "desert", "dust_storm" to "sandstorm",
        "snow_storm" to "blizzard", "rainstorm" to "thunderstorm",
        "lava" to "volcano", "eruption" to "volcano", "hot_spring" to "geyser",
        "amazon" to "rainforest", "tropical_forest" to "rainforest",
        "disaster" to "earthquake", "inside_plane" to "plane_cabin",
        "airplane_cabin" to "plane_cabin",
        "sand_storm" to "sandstorm", "snowstorm" to "blizzard", "arctic" to "polar",
        "antarctica" to "polar", "snowing" to "snowfall", "campfire" to "fireplace",
        "sand" to "desert", "thunder" to "storm", "thunderstorm" to "storm",
        "souq" to "market", "crowd" to "market", "stream" to "river", "water" to "river",
        "galaxy" to "space", "palace" to "castle", "dungeon" to "castle",
        "town" to "village", "barn" to "farm",
        "dawn" to "morning", "sunrise" to "morning", "sail" to "boat", "port" to "harbor",
        "playground" to "school", "classroom" to "school",
        "underwater_world" to "underwater", "deep_sea" to "underwater",
        "ghost" to "haunted", "scary" to "haunted", "horror" to "haunted", "graveyard" to "haunted",
        "football" to "stadium", "match" to "stadium",
        "قلعه" to "castle", "قصر" to "castle", "قريه" to "village", "مدرسه" to "school",
        "ملعب" to "stadium", "مطر" to "rain", "بحر" to "sea", "غابه" to "forest",
        "غابة" to "forest", "مقهى" to "cafe", "ليل" to "night", "صحراء" to "desert",
        "فضاء" to "space", "مدينه" to "city", "مدينة" to "city",
    )

    /** Effects that play repeatedly (rain, wind, fire, …); everything else
     *  is a one-shot. */
    val LOOPS = setOf(
        "tick", "rain", "drumroll", "wind", "ocean",
        "fire", "birds", "cricket", "footsteps", "heartbeat",
        "typing", "thinking_music", "heartbeat_fast",
        "crowd_murmur", "footsteps_wood", "horse_gallop",
        "footsteps_sand", "footsteps_snow", "footsteps_grass",
        "footsteps_stone", "footsteps_run", "horse_carriage",
        "campfire_crackle", "fire_big", "alarm_siren", "earthquake",
        "clock_tick_old", "rain_window",
        // Clock/metronome effects.
        "clock_ticking_fast", "metronome",
        // Keyboard clicks.
        "keyboard_type",
    )

    // Alternate, plural and Arabic spellings resolved to the canonical effect key.
    private val ALIASES = mapOf(
        "laughter" to "laugh", "laughing" to "laugh", "haha" to "laugh",
        "cry" to "crying", "sad_music" to "sad",
        "clap" to "applause", "claps" to "applause",
        "tension" to "suspense", "drum" to "drumroll",
        "fanfare" to "tada", "success" to "tada", "sparkle" to "magic",
        "gasping" to "gasp", "shock" to "gasp", "surprised" to "gasp",
        "clock" to "tick", "ticking" to "tick", "timer" to "tick", "countdown" to "tick",
        "victory" to "win", "fail" to "lose",
        "money" to "coin", "storm" to "thunder",
        "crowd" to "cheer", "bark" to "dog", "meow" to "cat",
        "mule" to "donkey",
        "croc" to "crocodile", "crocs" to "crocodile", "crocodiles" to "crocodile",
        "nile_crocodile" to "crocodile",
        "saltwater_crocodile" to "crocodile", "true_crocodile" to "crocodile",
        "gator" to "alligator", "alligators" to "alligator",
        "american_alligator" to "alligator",
        "killer_whale" to "orca",
        "humpback_whale" to "humpback",
        "wolves" to "wolf_pack",
        "buffalo" to "bison",
        "cicadas" to "cicada",
        "mars" to "mars_wind", "martian_wind" to "mars_wind",
        "helicopter_mars" to "ingenuity", "mars_helicopter" to "ingenuity",
        "mars_quake" to "marsquake", "meteor" to "mars_impact",
        "jupiter" to "jupiter_roar", "voyager" to "interstellar",
        "interstellar_space" to "interstellar",
        "saturn" to "saturn_radio", "titan" to "titan_wind", "huygens" to "titan_wind",
        "van_allen" to "earth_chorus", "sputnik_beep" to "sputnik", "satellite" to "sputnik",
        "hyena_laugh" to "hyena", "hyenas" to "hyena",
        "peafowl" to "peacock", "peacocks" to "peacock",
        "stag" to "elk", "deer" to "elk", "elk_bugle" to "elk",
        "chimpanzee" to "chimp", "ape" to "chimp",
        "gibbon" to "siamang", "howler" to "howler_monkey",
        "giant_panda" to "panda", "pandas" to "panda", "\u0628\u0627\u0646\u062f\u0627" to "panda",
        "sandhill_crane" to "crane", "cranes" to "crane", "\u0643\u0631\u0643\u064a" to "crane",
        "swan" to "black_swan", "swans" to "black_swan",
        "\u0628\u062c\u0639\u0647" to "black_swan", "\u0628\u062c\u0639\u0629" to "black_swan",
        "kiwi_bird" to "kiwi", "\u0643\u064a\u0648\u064a" to "kiwi",
        "treefrog" to "tree_frog", "\u0636\u0641\u062f\u0639_\u0627\u0644\u0634\u062c\u0631" to "tree_frog",
        "\u062c\u0627\u0643\u0648\u0627\u0631" to "jaguar", "\u062c\u0627\u063a\u0648\u0627\u0631" to "jaguar",
        "grizzly_bear" to "grizzly", "grizzlies" to "grizzly",
        "ravens" to "raven", "common_raven" to "raven",
        "mudpot" to "mud_pot", "mud_pots" to "mud_pot", "paint_pots" to "mud_pot",
        "\u0637\u064a\u0646_\u0628\u0631\u0643\u0627\u0646\u064a" to "mud_pot",
        "ruffed_grouse" to "grouse", "\u0637\u064a\u0647\u0648\u062c" to "grouse",
        "\u0636\u0628\u0639" to "hyena", "\u0637\u0627\u0648\u0648\u0633" to "peacock", "\u0627\u064a\u0644" to "elk",
        "\u0634\u0645\u0628\u0627\u0646\u0632\u064a" to "chimp", "\u062c\u064a\u0628\u0648\u0646" to "siamang",
        "\u0627\u0644\u0645\u0631\u064a\u062e" to "mars_wind", "\u0645\u0631\u064a\u062e" to "mars_wind",
        "\u0632\u0644\u0632\u0627\u0644_\u0627\u0644\u0645\u0631\u064a\u062e" to "marsquake",
        "\u0627\u0644\u0645\u0634\u062a\u0631\u064a" to "jupiter_roar", "\u0632\u062d\u0644" to "saturn_radio",
        "\u062a\u064a\u062a\u0627\u0646" to "titan_wind",
        "\u0633\u0628\u0648\u062a\u0646\u064a\u0643" to "sputnik", "\u0641\u0648\u064a\u0627\u062c\u0631" to "interstellar",
        "perseverance" to "rover_drive", "mars_rover" to "rover_drive", "rover" to "rover_drive",
        "rover_driving" to "rover_drive", "\u0645\u0633\u0628\u0627\u0631" to "rover_drive",
        "\u0645\u0631\u0643\u0628\u0629_\u0627\u0644\u0645\u0631\u064a\u062e" to "rover_drive",
        "\u0645\u0631\u0643\u0628\u0647_\u0627\u0644\u0645\u0631\u064a\u062e" to "rover_drive",
        "oxygen_on_mars" to "moxie", "\u0645\u0648\u0643\u0633\u064a" to "moxie",
        "spacecraft" to "cruise_hum", "spacecraft_hum" to "cruise_hum", "deep_space" to "cruise_hum",
        "cruise" to "cruise_hum",
        "apollo" to "apollo_launch", "apollo_16" to "apollo_launch", "apollo16" to "apollo_launch",
        "saturn_v" to "apollo_launch", "moon_launch" to "apollo_launch",
        "\u0627\u0628\u0648\u0644\u0648" to "apollo_launch", "\u0623\u0628\u0648\u0644\u0648" to "apollo_launch",
        "ganymede_flyby" to "ganymede", "juno" to "ganymede",
        "\u063a\u0627\u0646\u064a\u0645\u064a\u062f" to "ganymede", "\u062c\u0627\u0646\u064a\u0645\u064a\u062f" to "ganymede",
        "whistler" to "whistlers", "lightning_whistlers" to "whistlers",
        "\u0635\u0641\u064a\u0631_\u0627\u0644\u0628\u0631\u0642" to "whistlers",
        "geyser" to "geyser_eruption", "old_faithful" to "geyser_eruption",
        "beehive_geyser" to "geyser_eruption",
        "\u0646\u0627\u0641\u0648\u0631\u0629_\u062d\u0627\u0631\u0629" to "geyser_eruption",
        "\u0646\u0627\u0641\u0648\u0631\u0647_\u062d\u0627\u0631\u0647" to "geyser_eruption",
        "hot_spring_boil" to "boiling_spring", "boiling_water_spring" to "boiling_spring",
        "\u064a\u0646\u0628\u0648\u0639_\u062d\u0627\u0631" to "boiling_spring",
        "magpies" to "magpie", "\u0639\u0642\u0639\u0642" to "magpie",
        "red_winged_blackbird" to "blackbird", "blackbirds" to "blackbird", "\u0634\u062d\u0631\u0648\u0631" to "blackbird",
        "killdeers" to "killdeer", "plover" to "killdeer",
        "coots" to "coot", "american_coot" to "coot",
        "cockatoos" to "cockatoo", "black_cockatoo" to "cockatoo", "\u0643\u0648\u0643\u0627\u062a\u0648" to "cockatoo",
        "bray" to "donkey", "braying" to "donkey", "mules" to "donkey", "burro" to "donkey",
        "\u0628\u063a\u0644" to "donkey", "\u0628\u063a\u0644\u0647" to "donkey", "\u062d\u0645\u0627\u0631" to "donkey",
        "anemone" to "anemone_geyser", "big_anemone" to "anemone_geyser", "small_geyser" to "anemone_geyser",
        "\u0646\u0627\u0641\u0648\u0631\u0629_\u0635\u063a\u064a\u0631\u0629" to "anemone_geyser",
        "canada_goose" to "canada_geese", "geese" to "canada_geese", "flying_geese" to "canada_geese",
        "\u0627\u0648\u0632_\u0643\u0646\u062f\u064a" to "canada_geese",
        "\u0625\u0648\u0632_\u0643\u0646\u062f\u064a" to "canada_geese",
        "\u0627\u0644\u0627\u0648\u0632_\u0627\u0644\u0643\u0646\u062f\u064a" to "canada_geese",
        "american_eagle" to "bald_eagle",
        "\u0646\u0633\u0631_\u0623\u0635\u0644\u0639" to "bald_eagle",
        "\u0646\u0633\u0631_\u0627\u0635\u0644\u0639" to "bald_eagle",
        "\u0627\u0644\u0646\u0633\u0631_\u0627\u0644\u0623\u0635\u0644\u0639" to "bald_eagle",
        "american_robin" to "robin", "robins" to "robin",
        "\u0623\u0628\u0648_\u0627\u0644\u062d\u0646\u0627\u0621" to "robin",
        "\u0627\u0628\u0648_\u0627\u0644\u062d\u0646\u0627\u0621" to "robin",
        "\u0627\u0628\u0648_\u0627\u0644\u062d\u0646\u0627" to "robin",
        "mountain_bluebird" to "bluebird",
        "\u0637\u0627\u0626\u0631_\u0623\u0632\u0631\u0642" to "bluebird",
        "\u0637\u0627\u0626\u0631_\u0627\u0632\u0631\u0642" to "bluebird",
        "bunting" to "lazuli_bunting", "lazuli" to "lazuli_bunting",
        "\u062f\u0631\u0633\u0629" to "lazuli_bunting", "\u062f\u0631\u0633\u0647" to "lazuli_bunting",
        "bear_huff" to "grizzly_huff", "huffing_bear" to "grizzly_huff", "bear_warning" to "grizzly_huff",
        "\u0646\u0641\u062e_\u0627\u0644\u062f\u0628" to "grizzly_huff",
        "clarks_nutcracker" to "nutcracker",
        "\u0643\u0633\u0627\u0631\u0629_\u0627\u0644\u0628\u0646\u062f\u0642" to "nutcracker",
        "common_yellowthroat" to "yellowthroat", "warbler" to "yellowthroat",
        "\u0647\u0627\u0632\u062c\u0629" to "yellowthroat", "\u0647\u0627\u0632\u062c\u0647" to "yellowthroat",
        "bow_shock" to "jupiter_bow_shock", "voyager_jupiter" to "jupiter_bow_shock",
        "\u0635\u062f\u0645\u0629_\u0627\u0644\u0645\u0634\u062a\u0631\u064a" to "jupiter_bow_shock",
        "aurora" to "aurora_radio", "auroras" to "aurora_radio", "northern_lights" to "aurora_radio",
        "akr" to "aurora_radio", "\u0634\u0641\u0642" to "aurora_radio",
        "\u0634\u0641\u0642_\u0642\u0637\u0628\u064a" to "aurora_radio",
        "\u0627\u0644\u0634\u0641\u0642_\u0627\u0644\u0642\u0637\u0628\u064a" to "aurora_radio",
        "dolphins" to "dolphin", "dolphin_whistle" to "dolphin", "dolphin_clicks" to "dolphin",
        "\u062f\u0644\u0641\u064a\u0646" to "dolphin", "\u062f\u0648\u0644\u0641\u064a\u0646" to "dolphin",
        "\u062f\u0644\u0627\u0641\u064a\u0646" to "dolphin",
        "peepers" to "spring_peepers", "spring_peeper" to "spring_peepers",
        "frog_chorus" to "spring_peepers", "frogs_chorus" to "spring_peepers", "frogs_night" to "spring_peepers",
        "\u062c\u0648\u0642\u0629_\u0627\u0644\u0636\u0641\u0627\u062f\u0639" to "spring_peepers",
        "\u0636\u0641\u0627\u062f\u0639_\u0627\u0644\u0631\u0628\u064a\u0639" to "spring_peepers",
        "jovian_chorus" to "jupiter_chorus", "chorus_jupiter" to "jupiter_chorus",
        "\u062c\u0648\u0642\u0629_\u0627\u0644\u0645\u0634\u062a\u0631\u064a" to "jupiter_chorus",
        "jupiter_lightning" to "jupiter_whistlers", "jovian_whistlers" to "jupiter_whistlers",
        "\u0635\u0641\u064a\u0631_\u0627\u0644\u0645\u0634\u062a\u0631\u064a" to "jupiter_whistlers",
        "\u0628\u0631\u0642_\u0627\u0644\u0645\u0634\u062a\u0631\u064a" to "jupiter_whistlers",
        "proton_whistler" to "proton_whistlers", "proton" to "proton_whistlers",
        "multihop" to "multihop_whistlers", "multi_hop" to "multihop_whistlers",
        "multi_hop_whistlers" to "multihop_whistlers", "cluster" to "cluster_akr",
        "cluster_aurora" to "cluster_akr", "cluster_whistler" to "cluster_whistlers",
        "cyclotron" to "jupiter_cyclotron", "jupiter_cyclotron_waves" to "jupiter_cyclotron",
        "ion_acoustic" to "jupiter_ion_acoustic", "jupiter_ion" to "jupiter_ion_acoustic",
        "\u0635\u0641\u064a\u0631_\u0645\u062a\u0639\u062f\u062f" to "multihop_whistlers",
        "\u0643\u0644\u0633\u062a\u0631" to "cluster_akr",
        "\u0633\u064a\u0643\u0644\u0648\u062a\u0631\u0648\u0646_\u0627\u0644\u0645\u0634\u062a\u0631\u064a" to "jupiter_cyclotron",
        "\u0645\u0648\u062c\u0627\u062a_\u0627\u0644\u0645\u0634\u062a\u0631\u064a_\u0627\u0644\u0623\u064a\u0648\u0646\u064a\u0629" to "jupiter_ion_acoustic",
        "\u0635\u0641\u064a\u0631_\u0627\u0644\u0628\u0631\u0648\u062a\u0648\u0646" to "proton_whistlers",
        "\u0635\u0641\u064a\u0631_\u0627\u0644\u0628\u0631\u0648\u062a\u0648\u0646\u0627\u062a" to "proton_whistlers",
        "cassowary_boom" to "cassowary", "cassowary_booming" to "cassowary", "cassowaries" to "cassowary",
        "southern_cassowary" to "cassowary", "cassowary_chick" to "cassowary_chicks",
        "baby_cassowary" to "cassowary_chicks", "lyre_bird" to "lyrebird",
        "superb_lyrebird" to "lyrebird", "hippopotamus" to "hippo",
        "hippos" to "hippo", "sealion" to "sea_lion",
        "sea_lions" to "sea_lion", "flamingos" to "flamingo",
        "flamingoes" to "flamingo", "coyotes" to "coyote", "fox" to "red_fox",
        "foxes" to "red_fox", "kea_parrot" to "kea",
        "helmeted_hornbill" to "hornbill", "hornbills" to "hornbill",
        "scarlet_macaw" to "macaw", "macaws" to "macaw", "koalas" to "koala",
        "hoopoes" to "hoopoe", "elephant_seals" to "elephant_seal",
        "bellbirds" to "bellbird", "three_wattled_bellbird" to "bellbird",
        "common_potoo" to "potoo", "moose_call" to "moose",
        "lemurs" to "lemur", "ring_tailed_lemur" to "lemur",
        "\u062a\u0645\u0633\u0627\u062d" to "crocodile", "\u062a\u0645\u0627\u0633\u064a\u062d" to "crocodile",
        "\u062a\u0645\u0633\u0627\u062d_\u0627\u0644\u0646\u064a\u0644" to "crocodile",
        "\u0642\u0627\u0637\u0648\u0631" to "alligator",
        "\u0623\u0644\u064a\u063a\u0627\u062a\u0648\u0631" to "alligator",
        "\u0627\u0644\u064a\u063a\u0627\u062a\u0648\u0631" to "alligator",
        "\u0623\u0644\u064a\u062c\u0627\u062a\u0648\u0631" to "alligator",
        "\u0627\u0644\u064a\u062c\u0627\u062a\u0648\u0631" to "alligator",
        "\u0627\u0644\u0644\u064a\u063a\u064a\u062a\u0648\u0631" to "alligator",
        "\u0643\u0627\u0633\u0648\u0627\u0631\u064a" to "cassowary",
        "\u0643\u0633\u0648\u0627\u0631\u064a" to "cassowary",
        "\u0627\u0644\u0643\u0627\u0633\u0648\u0627\u0631\u064a" to "cassowary",
        "\u0627\u0644\u0643\u0633\u0648\u0627\u0631\u064a" to "cassowary",
        "\u0634\u0628\u0646\u0645" to "cassowary",
        "\u0641\u0631\u0627\u062e_\u0627\u0644\u0643\u0627\u0633\u0648\u0627\u0631\u064a" to "cassowary_chicks",
        "\u0635\u064a\u0635\u0627\u0646_\u0627\u0644\u0643\u0627\u0633\u0648\u0627\u0631\u064a" to "cassowary_chicks",
        "\u0637\u0627\u0626\u0631_\u0627\u0644\u0642\u064a\u062b\u0627\u0631\u0629" to "lyrebird",
        "\u0637\u0627\u0626\u0631_\u0627\u0644\u0642\u064a\u062b\u0627\u0631\u0647" to "lyrebird",
        "\u0641\u0631\u0633_\u0627\u0644\u0646\u0647\u0631" to "hippo",
        "\u0623\u0641\u0631\u0627\u0633_\u0627\u0644\u0646\u0647\u0631" to "hippo",
        "\u0647\u064a\u0628\u0648" to "hippo",
        "\u0623\u0633\u062f_\u0627\u0644\u0628\u062d\u0631" to "sea_lion",
        "\u0627\u0633\u062f_\u0627\u0644\u0628\u062d\u0631" to "sea_lion",
        "\u0623\u0633\u0648\u062f_\u0627\u0644\u0628\u062d\u0631" to "sea_lion",
        "\u0641\u0644\u0627\u0645\u0646\u063a\u0648" to "flamingo",
        "\u0641\u0644\u0627\u0645\u064a\u0646\u063a\u0648" to "flamingo",
        "\u0641\u0644\u0627\u0645\u0646\u062c\u0648" to "flamingo",
        "\u0646\u062d\u0627\u0645" to "flamingo", "\u0642\u064a\u0648\u0637" to "coyote",
        "\u0643\u0627\u064a\u0648\u062a\u064a" to "coyote",
        "\u0643\u0648\u064a\u0648\u062a" to "coyote",
        "\u062b\u0639\u0644\u0628" to "red_fox",
        "\u062b\u0639\u0627\u0644\u0628" to "red_fox",
        "\u0628\u0628\u063a\u0627\u0621_\u0627\u0644\u0643\u064a\u0627" to "kea",
        "\u0643\u064a\u0627_\u0627\u0644\u0646\u064a\u0648\u0632\u064a\u0644\u0646\u062f\u064a" to "kea",
        "\u0623\u0628\u0648_\u0642\u0631\u0646" to "hornbill",
        "\u0627\u0628\u0648_\u0642\u0631\u0646" to "hornbill",
        "\u0627\u0628\u0648\u0642\u0631\u0646" to "hornbill",
        "\u0645\u0627\u0643\u0627\u0648" to "macaw",
        "\u0645\u0643\u0627\u0648" to "macaw",
        "\u0643\u0648\u0627\u0644\u0627" to "koala",
        "\u0647\u062f\u0647\u062f" to "hoopoe",
        "\u0627\u0644\u0647\u062f\u0647\u062f" to "hoopoe",
        "\u0641\u064a\u0644_\u0627\u0644\u0628\u062d\u0631" to "elephant_seal",
        "\u0641\u0642\u0645\u0629_\u0627\u0644\u0641\u064a\u0644" to "elephant_seal",
        "\u0641\u0642\u0645\u0647_\u0627\u0644\u0641\u064a\u0644" to "elephant_seal",
        "\u0637\u0627\u0626\u0631_\u0627\u0644\u062c\u0631\u0633" to "bellbird",
        "\u0628\u0648\u062a\u0648" to "potoo", "\u0645\u0648\u0638" to "moose",
        "\u0627\u0644\u0645\u0648\u0638" to "moose",
        "\u0644\u064a\u0645\u0648\u0631" to "lemur",
        "\u0644\u064a\u0645\u0648\u0631\u0627\u062a" to "lemur",
        "white_handed_gibbon" to "lar_gibbon", "gibbon_song" to "lar_gibbon",
        "rock_hyrax" to "hyrax", "hyraxes" to "hyrax", "dassie" to "hyrax",
        "\u0648\u0628\u0631_\u0635\u062e\u0631\u064a" to "hyrax",
        "\u0627\u0644\u0648\u0628\u0631_\u0627\u0644\u0635\u062e\u0631\u064a" to "hyrax",
        "\u0648\u0628\u0631_\u0627\u0644\u0635\u062e\u0648\u0631" to "hyrax",
        "eurasian_bittern" to "bittern", "bitterns" to "bittern",
        "\u0648\u0627\u0642" to "bittern", "\u0627\u0644\u0648\u0627\u0642" to "bittern",
        "eurasian_curlew" to "curlew", "curlews" to "curlew",
        "\u0643\u0631\u0648\u0627\u0646" to "curlew",
        "\u0627\u0644\u0643\u0631\u0648\u0627\u0646" to "curlew",
        "eurasian_nightjar" to "nightjar", "nightjars" to "nightjar",
        "\u0633\u0628\u062f" to "nightjar",
        "\u0627\u0644\u0633\u0628\u062f" to "nightjar",
        "\u0633\u0628\u062f_\u0627\u0648\u0631\u0648\u0628\u064a" to "nightjar",
        "red_deer_stag" to "red_deer", "deer_roar" to "red_deer",
        "rutting_deer" to "red_deer",
        "\u0627\u064a\u0644_\u0627\u062d\u0645\u0631" to "red_deer",
        "\u0623\u064a\u0644_\u0623\u062d\u0645\u0631" to "red_deer",
        "\u0627\u0644\u0627\u064a\u0644_\u0627\u0644\u0627\u062d\u0645\u0631" to "red_deer",
        "\u0627\u0644\u0623\u064a\u0644_\u0627\u0644\u0623\u062d\u0645\u0631" to "red_deer",
        "ring" to "phone_ring", "boom" to "explosion", "right" to "correct",
        "incorrect" to "wrong", "knock" to "door_knock"
    )

    // Matches inline cues such as [sfx:laugh] or [sound:tick:5]; group 1 is the name, group 2 an optional number.
    private val TAG = Regex("""\[\s*(?:sfx|sound|صوت)\s*:\s*([\p{L}_\- ]{1,24})(?:\s*:\s*(\d{1,2}))?\s*]""", RegexOption.IGNORE_CASE)

    // Clock and countdown sounds.
    val CLOCKS = setOf(
        "tick", "clock_ticking_fast", "metronome", "clock_tick_old", "thinking_music",
        "countdown_beep", "countdown_voice", "timer_end", "heartbeat_fast"
    )

    private val famAt = ConcurrentHashMap<String, Long>()

    /**
     * Main-looper handler that schedules and cancels poolRelease. It is created lazily on first
     * use, and both livePoolStart and livePoolEnd wrap calls to it in try blocks.
     */
    private val poolHandler by lazy { Handler(Looper.getMainLooper()) }

    // Releases the kept pool and forgets it.
    private val poolRelease = Runnable {
        // Reads keptPool when the runnable runs, not when it was posted. Whichever pool is parked
        // at that moment is the one released.
        keptPool?.release()
        keptPool = null
    }

    /**
     * One-line summary written by the warmLive thread once its startup preload finishes.
     */
    @Volatile
    private var warmLog = ""

    /**
     * Clip durations in ms keyed by full file name ("laugh_2.ogg"). warmDurations and Pool.loadOne
     * both fill it, and it is shared across pools, so a newly created pool skips re-measuring.
     */
    private val DUR_MEMO = ConcurrentHashMap<String, Long>()

    /**
     * Load priority for preloadOrder and the startup warm-up. A file matches an entry by its name
     * without ".ogg" or without its last "_suffix", so "laugh_3.ogg" ranks 0 and
     * "crowd_laugh_1.ogg" ranks 2.
     */
    private val PRELOAD_FIRST = listOf(
        "laugh", "giggle", "crowd_laugh", "rimshot", "clown_honk",
        "hype", "game_start", "win", "wrong", "correct", "applause", "rps_rock_paper", "tick", "drumroll",
        "boing"
    )

    /**
     * Per-name cache of numbered variant files. It is filled by variants() under the object lock
     * and never invalidated, so an empty result is remembered too.
     */
    private val variants = HashMap<String, List<String>>()

    /**
     * Last file pick() returned for each name, read back so the next pick can avoid it.
     */
    private val lastPick = HashMap<String, String>()

    /**
     * Starts as every ambience name. restrictTo narrows it to scenes that have an amb_ asset,
     * keeping the AMBIENCES order.
     */
    var SCENES: List<String> = AMBIENCES
        private set
    /**
     * Starts as every USES key in table order. restrictTo keeps only bundled ids, and of(),
     * catalogue() and prompt() read only this list.
     */
    var EFFECTS: List<String> = USES.keys.toList()
        private set

    /** Offline scene name the model's [amb:NAME] resolves to, or null. */
    fun scene(name: String): String? {
        // Example: "Amb-Coffee Shop" lowercases to "amb-coffee shop", becomes "amb_coffee_shop"
        // after the space and hyphen swaps, loses its prefix as "coffee_shop", is not a scene, and
        // resolves through the alias table to "cafe".
        val n = name.trim().lowercase().replace(' ', '_').replace('-', '_').removePrefix("amb_")
        // Any listed stop word returns "off", which Ambience.set treats as fading out both the bed
        // and the layer.
        if (n in setOf("off", "stop", "none", "silence", "وقف", "طفي")) return "off"
        return if (n in SCENES) n else SCENE_ALIASES[n]
    }

    /** Restrict to effects actually bundled so a missing file can never be named. */
    fun restrictTo(available: Collection<String>) {
        // The available ids use the form ensure() derives: the file name without ".ogg" and
        // without its last "_" suffix. For example, "laugh_1.ogg" gives "laugh" and
        // "amb_cafe_2.ogg" gives "amb_cafe", which keeps the scene "cafe".
        val a = available.toSet()
        EFFECTS = USES.keys.filter { it in a }
        SCENES = AMBIENCES.filter { "amb_$it" in a }
    }

    /** Scans assets/sfx once: every ".ogg" file named "<id>_<suffix>.ogg" makes <id> available. */
    fun ensure(c: Context) {
        // Only the first call scans the assets; later calls return at once, even with a different
        // Context.
        if (inited) return
        inited = true
        try {
            // A null listing becomes an empty array. That makes restrictTo empty both lists, so
            // of() then rejects every name. An exception instead leaves the full lists untouched.
            val files = (c.assets.list("sfx") ?: arrayOf()).filter { it.endsWith(".ogg") }
            restrictTo(files.map { it.removeSuffix(".ogg").substringBeforeLast('_') }.toSet())
        } catch (e: Exception) {
        }
    }

    /** Resolve a [sfx:NAME] token STRICTLY: exact effect id or an alias, plus an OPTIONAL length in
     *  seconds for loop effects - [sfx:tick:90]. No fuzzy guessing. */
    fun parse(token: String): Pair<String, Int> {
        // Only the part before the first colon is resolved, through of(). An unknown name returns
        // ("", 0), which callers read as "drop this tag".
        val parts = token.split(':')
        val id = of(parts[0]) ?: return "" to 0
        // Seconds are parsed only when present and numeric, then clamped to 1..120 for tick and
        // 1..60 otherwise. Example: "tick:300" gives 120, "rain:0" gives 1, and "rain:x" gives 0.
        val sec = parts.getOrNull(1)?.trim()?.toIntOrNull()
            ?.coerceIn(1, if (id == "tick") 120 else 60) ?: 0
        // Non-loop effects always lose their seconds: "laugh:5" parses to ("laugh", 0).
        return id to if (id in LOOPS) sec else 0
    }

    /** Canonical token to store for (id, seconds). */
    fun token(id: String, sec: Int): String = if (sec > 0 && id in LOOPS) "$id:$sec" else id

    /** The user NAMED an effect or animal in what they said ("say bird", "dog bark", "bark like a dog").
     *  STRICT, no fuzzy: the id's own words - or an exact ALIASES entry pointing at it - must appear as
     *  a whole sequence of words in the transcript. Multi-word ids match as a sequence. */
    fun namedIn(id: String, text: String): Boolean {
        // Builds a space-padded, normalized word string so a match is always a whole word
        // sequence. Example: "Bark like a dog!" becomes " bark like a dog ". Underscores and
        // punctuation in the text turn into spaces.
        val words = " " + Cues.norm(text).lowercase().replace(Regex("[^\\p{L}\\p{N} ]"), " ")
            .replace(Regex("\\s+"), " ").trim() + " "
        // Candidates are the id itself plus every alias key that points at it. For "dog", the
        // alias "bark" matches " bark " in the example above. The alias map is scanned in full on
        // every call.
        return listOf(id).plus(ALIASES.filterValues { it == id }.keys).any { a ->
            val w = Cues.norm(a.replace('_', ' ')).lowercase().trim()
            // The three-letter minimum keeps two-letter aliases from ever counting as a named effect,
            // while a three-letter one still counts.
            w.length >= 3 && " $w " in words
        }
    }

    /** Canonical effect id for a [sfx:NAME] tag, or null when it names nothing STRICTLY (exact id,
     *  with spaces and hyphens read as underscores, or an alias). */
    fun of(name: String): String? {
        // Spaces and hyphens become underscores, so "Crowd Laugh" and "crowd-laugh" both give
        // "crowd_laugh".
        val n = name.trim().lowercase().replace(' ', '_').replace('-', '_')
        // An exact bundled id wins over an alias with the same key. "sparkle" stays "sparkle"
        // while it is bundled, even though the alias table maps it to "magic".
        if (n in EFFECTS) return n
        val aliased = ALIASES[n]
        // An alias counts only when its target is bundled, so a name can never resolve to an
        // effect without a file.
        if (aliased != null && aliased in EFFECTS) return aliased
        return null
    }

    /** Split a model reply into the speakable text and the sanitized [sfx:NAME] tags, in order. ONLY
     *  real effect names survive, capped at 4. */
    fun split(text0: String): Pair<String, List<String>> {
        // Mood tags are removed through LtReact.stripMood before any sfx tag is looked at.
        val text = LtReact.stripMood(text0)
        // Only capture group 1 (the name) is parsed, so the seconds in group 2 never reach the
        // result and the returned ids are bare. Repeats keep their first position and the list is
        // capped at four. Example: "[sfx:laugh] ha [sfx:Laugh] [sfx:xyz]" gives ["laugh"].
        val fx1 = TAG.findAll(text).mapNotNull { m -> parse(m.groupValues[1]).first.takeIf { it.isNotEmpty() } }
            .distinctBy { it }.take(4).toList()
        // Every tag match is removed from the spoken text, including tags whose names resolve to
        // nothing.
        var clean = TAG.replace(text, "")
        // Collapses the doubled spaces a removed tag leaves and pulls punctuation back onto its
        // word. Example: "Wow [sfx:gasp] !" becomes "Wow  !", then "Wow !", then "Wow!".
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
        /**
         * Full form: every bundled effect as "[sfx:id] meaning", separated by "; ", in USES order.
         */
        EFFECTS.joinToString("; ") { "[sfx:$it] ${USES[it]}" } else {
        // Taken once because the DESCRIBED getter rebuilds its set on every access.
        val d = DESCRIBED
        val described = EFFECTS.filter { it in d }
            .joinToString("; ") { "[sfx:$it] ${USES[it]}" }
        // Bundled effects without a spelled-out meaning are listed by bare id, comma-separated,
        // after the described ones.
        val rest = EFFECTS.filter { it !in d }.joinToString(", ")
        "$described. Also by name (sounds like their id): $rest" }

    /**
     * Returns an empty string when effects are off. Otherwise it builds the instruction text from
     * the bundled lists, so the model is only offered effects that can actually play.
     */
    fun prompt(on: Boolean, tags: Boolean = true, compact: Boolean = false): String = if (!on) "" else buildString {
        // The mood and animal tag instructions are added only in tag mode.
        if (tags) append("- MOOD TAG: when your reply tells a joke, shares his joy or comforts his sadness, put ONE tag [mood:funny], [mood:happy], [mood:sad] or [mood:hype] at its start (never spoken; the app plays the matching sound). Not on ordinary replies. When the user calls someone (or you) an animal as a joke or insult (e.g. 'you are a dog', 'enta 7mar' in Gulf Arabic), or you joke back with an animal, put [animal:dog] / [animal:donkey] / [animal:cat] ... (English animal name) once: the app plays that animal's real sound.\n")
        append("- SOUND EFFECTS ARE ON. Use them only when the moment CLEARLY calls for one: a real joke (his request or his joke), his laughter, a game / quiz moment (start, right, wrong, win, lose), a story he asked for, his happy or sad news, or when he calls you an animal. NEVER for greetings, mic checks or meta talk («تسمعني؟», «هلا», «وش», 'can you hear me'), short questions, plain answers or phone commands; the app refuses effects that do not fit. An effect can go ANYWHERE in the reply - at the start, in the middle or at the end - exactly at the moment it belongs: suspense or question BEFORE a riddle, drumroll right before a reveal, door_open when a story enters a room, laugh or rimshot right AFTER a punchline (never before the joke is told), rps_ effect right after revealing both hands then win or lose, correct / wrong right after judging an answer, applause after congratulations, gasp after a surprising fact. ")
        // Tag mode tells the model to write [sfx:NAME] in place; tool mode tells it to call
        // play_sound_effect at the moment it belongs.
        append(if (tags) "Write the tag [sfx:NAME] inside your reply EXACTLY where it should sound (it may be the very first thing, between sentences, or last). The tag is removed from the text and the effect plays at that point of your speech (the play_sound_effect tool works too, but tags are placed more exactly). "
               else "Call the play_sound_effect tool EXACTLY at the moment it should sound: you may call it before you start talking (suspense before a riddle), between sentences (after the punchline, then keep talking) or at the end. It plays at that point of your speech (do not just imagine it: no call = no sound). Never say its name aloud. ")
        // Lists only the loop effects that are bundled, in LOOPS order, and shows the seconds
        // syntax that matches the chosen mode.
        append("Effects with seconds (${LOOPS.filter { it in EFFECTS }.joinToString(", ")}) take a length: ${if (tags) "[sfx:tick:3]" else "seconds=3"}; tick ends with a ding (for ANY game or answer time limit call start_timer instead - it is required). ")
        // Appends catalogue() with the same compact flag, so the prompt and the offered catalogue
        // always describe the same effect list.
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
        // Mood tags are stripped first, as in split(), so they never land in a speech segment.
        val text = LtReact.stripMood(text0)
        // fired holds the ids already placed, which enforces one segment per id and at most four.
        val out = ArrayList<Seg>(); val fired = HashSet<String>()
        var pos = 0; var buf = StringBuilder()
        for (m in TAG.findAll(text)) {
            // Text between the previous tag and this one goes into the buffer, and pos skips the
            // whole tag. A tag's characters are therefore never spoken, even when the tag is
            // dropped.
            buf.append(text, pos, m.range.first); pos = m.range.last + 1
            // A dropped tag, whether unknown, a repeat or a fifth one, leaves the buffer as it is.
            // Its preceding text then joins the next kept segment instead of standing alone.
            val id = of(m.groupValues[1]) ?: continue       // unknown/invalid tag -> no sound, drop it
            if (id !in fired && fired.size < 4) {
                fired.add(id)
                // Seconds are clamped to 1..120 for tick and 1..60 otherwise. token() keeps them
                // only for LOOPS effects: "tick:90" stays "tick:90", and "laugh:5" becomes "laugh".
                out.add(Seg(clean(buf.toString()), token(id, m.groupValues[2].toIntOrNull()?.coerceIn(1, if (id == "tick") 120 else 60) ?: 0))); buf = StringBuilder()
            }
        }
        // Whatever follows the last tag becomes the tail.
        buf.append(text, pos, text.length)
        val tail = clean(buf.toString())
        // A tail segment is added when it has text, or when no tag was kept, so a reply without
        // tags becomes exactly one Seg(text, null).
        if (tail.isNotEmpty() || out.isEmpty()) out.add(Seg(tail, null))
        // A tag at the very start gives Seg("", "x"), which is kept because it carries an effect.
        // Only segments with neither text nor effect are removed, and an all-empty result still
        // comes back as one empty segment.
        return out.filter { it.text.isNotEmpty() || it.fx != null }.ifEmpty { listOf(Seg("", null)) }
    }
    // Maps a sound id (with or without ":sec") to the family it belongs to;
    // unknown names are their own family.
    fun family(id: String): String {
        // Any ":seconds" suffix is ignored, so "tick:5" and "tick" fall in the same family.
        val b = id.substringBefore(':')
        // The first matching branch wins. Examples: "laugh_woman" and "crowd_laugh" are "laugh",
        // "thunder_far" is "thunder", "wind_gust" is "wind", and "rain" falls through to the else
        // branch and is its own family "rain".
        return when {
            b == "laugh" || b.startsWith("laugh_") ||
                b in setOf("crowd_laugh", "chuckle", "giggle", "kids_laugh", "baby_laugh", "snicker") -> "laugh"
            b in setOf(
                "cheer", "cheer_small", "crowd_cheer_big", "crowd_clap_cheer",
                "kids_cheer_big", "cheer_kids", "clapping_kids", "applause", "clap_short", "win", "victory_jingle",
                "tada"
            ) -> "cheer"
            b in setOf("buzzer", "timer_end", "time_up_horn", "ding") -> "timeup"
            b in setOf("sad", "sad_trombone", "sigh", "crowd_aww", "fail_jingle", "lose") -> "sad"
            b.startsWith("thunder") -> "thunder"
            b.startsWith("footsteps") -> "footsteps"
            b.startsWith("wind") -> "wind"
            b in setOf("door_creak", "castle_door", "gate_creak", "door_open") -> "door"
            b in setOf("treasure", "chest_open") -> "treasure"
            b in setOf("rooster", "rooster_crow") -> "rooster"
            b in setOf("cow", "cow_moo") -> "cow"
            b in setOf("sheep", "sheep_flock") -> "sheep"
            b in setOf("snake_hiss") -> "snake"
            b in setOf("horse", "horse_neigh") -> "horse"
            b in setOf("wolf", "wolf_howl") -> "wolf"
            b in setOf("camel", "camel_groan") -> "camel"
            b in setOf("dog", "dog_bark_big", "dog_barks") -> "dog"
            else -> b
        }
    }

    // Strips every effect of the same family as id from the segments and drops
    // segments left with neither text nor effect; never returns an empty list.
    fun without(segs: List<Seg>, id: String?): List<Seg> {
        // A null id returns the segments unchanged.
        if (id == null) return segs
        // Compares families, not ids, so stripping "laugh" also removes "giggle" and
        // "crowd_laugh:0" while keeping the text around them.
        val kept = segs.map {
            val fx = it.fx
            if (fx != null && family(fx) == family(id)) it.copy(fx = null) else it
        }.filter { it.text.isNotEmpty() || it.fx != null }
        // Segments reduced to nothing are dropped, and an empty result becomes one empty segment
        // so callers never get an empty list.
        return kept.ifEmpty { listOf(Seg("", null)) }
    }

    // Speaks each segment and then plays its effect (once per effect id); the flag
    // tells whether more speech follows. Extra effects play afterwards, up to four
    // distinct effects in total.
    suspend fun perform(
        segs: List<Seg>,
        extra: List<String>,
        speak: suspend (String) -> Unit,
        playFx: suspend (String, Boolean) -> Unit
    ) {
        // Keyed by full token, so "tick:3" and "tick:5" both play, while a second "laugh" is
        // skipped.
        val played = HashSet<String>()
        segs.forEachIndexed { i, sg ->
            if (sg.text.isNotBlank()) speak(sg.text)
            val fx = sg.fx
            if (fx != null && played.add(fx)) {
                // The flag is true when any later segment still has speakable text, so playFx can
                // tell whether speech will resume after the effect.
                playFx(fx, segs.drop(i + 1).any { it.text.isNotBlank() })
            }
        }
        // filter runs element by element, so the cap counts the segment effects plus the extras
        // added so far. Example: with three segment effects played, extras ["a", "b"] play "a"
        // only; an extra equal to an already played token is skipped.
        extra.filter { played.size < 4 && played.add(it) }.forEach { playFx(it, false) }
    }

    /**
     * Shared queue of pending live cues; see LiveQueue.due for how they are scheduled.
     */
    val liveQueue = LiveQueue()
    private val queued = java.util.ArrayList<String>()
    /**
     * Names are compared before the colon, so "tick:3" blocks a later "tick:5". This is not the
     * family() grouping, so "giggle" does not block "laugh".
     */
    @Synchronized fun queue(id: String) {
        // at most two waiting clips, one per sound name
        val fam = id.substringBefore(':')
        if (queued.none { it.substringBefore(':') == fam } && queued.size < 2) queued.add(id)
    }
    /**
     * Copies and clears under one lock, so no id is lost or returned twice between the two steps.
     */
    @Synchronized fun drain(): List<String> { val copy = ArrayList(queued); queued.clear(); return copy }
    /**
     * The live flag follows the attached player.
     */
    fun attachLive(p: Player?) { livePlayer = p; live = p != null }
    /** Reason the last live play was dropped; empty when it played. */
    @Volatile var lastDrop: String = ""
    /**
     * Returns whether the id was handed to some route. Order: combined ids, then explicit
     * requests, the intent gate, the context veto, the tick hook, the live mix, the pool and
     * finally the player.
     */
    fun playLiveNow(id: String): Boolean {
        lastDrop = ""
        // Combined ids ("a+b"): play the first now and the rest once the last
        // pool clip has had time to play.
        if (id.contains('+')) {
            // For "a+b+c" the first part plays now, "b+c" is posted, and that call in turn posts
            // "c", so each later part waits behind the one before it.
            val parts = id.split('+')
            val ok = playLiveNow(parts[0])
            // Reads the pool's lastMs at this moment, i.e. the length of whatever clip the pool
            // started last, or 1500 ms without a pool, clamped to 400..4000 ms.
            val delay = (livePool?.lastMs ?: 1500L).coerceIn(400L, 4000L)
            Handler(Looper.getMainLooper()).postDelayed({
                playLiveNow(parts.drop(1).joinToString("+"))
            }, delay)
            // The result reflects only the first part. The delayed parts run later and overwrite
            // lastDrop.
            return ok
        }
        // Ids for which LtReact.asked holds skip the gates below and take the explicit route.
        if (LtReact.asked(id)) return playExplicit(id, "asked (live)")
        if (!LtUserIntent.mayPlay(id)) { LtFxLog.add("drop $id (live): gate"); lastDrop = "gate"; return false }
        // the host's gate only gets a veto when no reaction rule allows the sound
        val ctxOk = LtReact.allowed(id.substringBefore(':').substringBefore('+')) || LtReact.contextAllows(id)
        // A null liveGate counts as no veto; only a false result drops the play.
        if (!ctxOk && liveGate?.invoke(id) == false) { LtFxLog.add("drop $id (live): context veto"); lastDrop = "context veto"; return false }
        LtFxLog.add("play $id (live)")
        val (n, secs) = parse(id)
        val tickHook = liveTick
        // countdown: default 5 seconds
        if (n == "tick" && tickHook != null) { tickHook.invoke(if (secs > 0) secs else 5); return true }
        val mix = liveOut
        if (mix != null) {
            // Checked by family over 4 s: after "giggle", a live "laugh" within 4 s is dropped
            // with the reason recorded.
            if (playedRecently(n, 4000L)) { LtFxLog.add("drop $n (live): same sound just played"); lastDrop = "same sound just played"; return false }
            val copyMs = mix.play(n, secs)
            // A negative result falls through to the pool. On success the family timestamp is set
            // here, because the mix does not call markPlayed.
            if (copyMs >= 0) {
                markPlayed(n)
                LtFxLog.add("play $id -> live mix ${copyMs} ms")
                return true
            }
        }
        // Only effects without seconds and outside the rps_ set use the pool. Pool.play also
        // answers true for clips it gates, drops or queues, so those do not fall through to the
        // player.
        if (secs == 0 && !n.startsWith("rps_")) {
            val pl = livePool
            // A false result (clip not loaded yet) falls through to the MediaPlayer route.
            if (pl != null && pl.play(n)) return true
        }
        val p = livePlayer
        if (p == null) { lastDrop = "no player"; return false }
        // The player gets the full id including seconds, so loop effects run for their length
        // there. The true result does not wait for the start to succeed.
        p.start(id, false)
        return true
    }

/**
 * Family name mapped to the wall-clock time it last played. Shared by every route and pool, and
 * cleared only by clearPlayed.
 */
private val familyLastPlayedAt = ConcurrentHashMap<String, Long>()

/**
 * Records the family, not the id, so one laugh variant blocks the others. It also refreshes the
 * global busy timestamp.
 */
fun markPlayed(id: String, now: Long = System.currentTimeMillis()) {
    familyLastPlayedAt[family(id)] = now
    anyAt = now
}

// any clip within the last 6 s counts as busy
fun busy(now: Long = System.currentTimeMillis()) = now - anyAt < 6000L

/**
 * Example: markPlayed("giggle") at 10000; playedRecently("laugh", 4000, 13000) compares 10000 >
 * 9000 and is true, and at 14500 it compares 10000 > 10500 and is false.
 */
fun playedRecently(id: String, ms: Long, now: Long = System.currentTimeMillis()) =
    (familyLastPlayedAt[family(id)] ?: 0L) > now - ms

    /**
     * Clears only the family timestamps; anyAt, and with it busy(), is left as it was.
     */
    fun clearPlayed() {
        familyLastPlayedAt.clear()
    }

// Same family within 4 s: drop. Any clip within 600 ms: queue it if nothing waits yet, else drop.
fun slot(now: Long, lastAt: Long, queued: Int, lastSame: Long): Slot =
    if (lastSame > 0 && now - lastSame < 4000) Slot.DROP
    else if (lastAt == 0L || now - lastAt >= 600) Slot.NOW
    else if (queued == 0) Slot.QUEUE else Slot.DROP

// true when the previous clip would still run more than 250 ms past now
fun mustCut(now: Long, prevEnd: Long) = prevEnd > 0 && prevEnd - now > 250

// total time (ms) in which at least two of the events (start, length) play at once
fun overlapMs(ev: List<Pair<Long, Long>>, cut: Boolean): Long {
    // Builds one [start, end] interval per event, in start order.
    val iv = mutableListOf<Pair<Long, Long>>()
    // With cut set, an event that would outlast the next start by more than 250 ms is trimmed to
    // 120 ms past that start, mirroring the fade Pool applies. Example:
    // (0,1000),(500,1000),(3000,200) gives [0,620],[500,1500],[3000,3200].
    ev.sortedBy { it.first }.forEachIndexed { i, (st, d) ->
        var end = st + d
        // The list is sorted again for each element, and the index refers to that sorted order, so
        // the neighbour is always the next event in time.
        val next = ev.sortedBy { it.first }.getOrNull(i + 1)
        if (cut && next != null && mustCut(next.first, end)) end = minOf(end, next.first + 120)
        iv += st to end
    }
    // Ends (-1) sort before starts (+1) at the same instant, so intervals that only touch add no
    // overlap.
    val pts = iv.flatMap { listOf(it.first to 1, it.second to -1) }.sortedWith(compareBy({ it.first }, { it.second }))
    var depth = 0; var since = 0L; var total = 0L
    // Sweep: time is added while two or more intervals are open. The example above gives 500..620
    // = 120 ms with cut and 500 ms without.
    for ((t, d) in pts) { if (depth >= 2) total += t - since; depth += d; since = t }
    return total
}

/**
 * Measures clip durations ahead of time so Pool.loadOne can skip the extractor later.
 */
fun warmDurations(c: Context) {
    val am = c.applicationContext.assets
    // A failed asset listing measures nothing.
    val files = try { am.list("sfx")?.asList() ?: emptyList() } catch (e: Exception) { emptyList() }
    // Follows preload order, so the clips loaded first are also measured first. Ambient files,
    // non-.ogg files and already memoized files are skipped.
    preloadOrder(files).forEach { f ->
        if (!f.endsWith(".ogg") || f.startsWith("amb_") || DUR_MEMO.containsKey(f)) return@forEach
        try {
            // use is inline, so the return@forEach for large files still closes the descriptor
            // before moving on.
            am.openFd("sfx/$f").use { afd ->
                if (afd.length > 160000) return@forEach // only short clips are measured
                val x = MediaExtractor()
                try {
                    x.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    // The container reports microseconds and the memo stores milliseconds. Only
                    // track 0 is read.
                    DUR_MEMO[f] = x.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION) / 1000
                } finally { x.release() }
            }
        } catch (e: Exception) {}
    }
}

/**
 * Unlisted files get PRELOAD_FIRST.size, which is 15, so they sort after every listed one.
 * Example: "crowd_laugh_1.ogg" has base "crowd_laugh" and ranks 2; "dog_1.ogg" ranks 15.
 */
fun preloadOrderRank(f: String): Int {
        val n = f.removeSuffix(".ogg")
        val k = n.substringBeforeLast('_')
        return PRELOAD_FIRST.indexOfFirst { it == n || it == k }.let { if (it < 0) PRELOAD_FIRST.size else it }
}

/**
 * Pairs each file with its listing position and sorts with PreloadOrderRank and then
 * PreloadOrderIndex, then drops the positions again.
 */
fun preloadOrder(files: List<String>): List<String> {
    return files.withIndex().sortedWith(compareBy(PreloadOrderRank, PreloadOrderIndex)).map { it.value }
}

/**
 * Same match as preloadOrderRank, exact name or name without its last suffix. It decides the
 * startup warm-up and the first-ready timing.
 */
fun isFirst(f: String): Boolean {
    val n = f.removeSuffix(".ogg")
    val base = n.substringBeforeLast('_')
    return PRELOAD_FIRST.any { it == n || it == base }
}

/** Erzwungener Effekt; spielt nicht erneut, wenn dieselbe Familie in den letzten 1,5 s lief. */
fun playExplicit(id0: String, why: String): Boolean {
    // An unresolvable name is kept as given instead of being dropped.
    val id = of(id0) ?: id0
    // A family that played within 1.5 s counts as already playing: the call returns true and plays
    // nothing.
    if (playedRecently(id, 1500)) { LtFxLog.add("explicit $id ($why): already playing"); return true }
    // Called before any route is tried, so it runs even when every route below fails.
    LtReact.ask(id)
    LtFxLog.add("explicit $id ($why)")
    // Live mix first, then the live pool, the live player and finally the react sink.
    val o = liveOut
    if (o != null) {
        var ms = -1L
        // An exception from the mix leaves ms at -1 and moves on to the pool.
        try { ms = o.play(id, 0) } catch (e: Exception) {}
        if (ms >= 0) { markPlayed(id); LtFxLog.add("explicit $id -> live mix $ms ms"); return true }
    }
    // Pool.play returns true also when it gated, dropped or queued the clip, and this route marks
    // the family as played either way.
    livePool?.let { if (it.play(id)) { markPlayed(id); return true } }
    livePlayer?.let { it.start(id, false); markPlayed(id); return true }
    // Without a live route or an LtReact sink the explicit play fails and returns false.
    val s = LtReact.sink ?: return false
    s(id); markPlayed(id)
    return true
}

/**
 * Missing preferences default to on; any exception while reading counts as off.
 */
fun sfxOn(c: Context) = try { c.applicationContext.getSharedPreferences("fmd_lightning", 0).getBoolean("sfx", true) } catch (e: Exception) { false }

/** Pool im Hintergrund vorwaermen, falls noch keiner existiert. */
fun warmLive(c: Context, why: String) {
    // Does nothing while a live pool or a parked pool already exists.
    if (livePool != null || keptPool != null) return
    // Built with call audio, which is the only kind livePoolStart will reuse.
    val p = Pool(c, true)
    // Parked before the load thread starts, so livePoolStart can adopt the pool while it is still
    // loading.
    keptPool = p
    Thread({ try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) } catch (e: Exception) {}
        val t0 = android.os.SystemClock.uptimeMillis()
        // The startup flag loads only the PRELOAD_FIRST clips, unpaced, and leaves complete false.
        // An adopting session therefore still sees that a full preload is needed.
        try { p.preload(true) } catch (e: Exception) {}
        // queuedCount counts the loads handed to SoundPool, not the ones that have finished
        // loading.
        warmLog = "sfx pool warmed at $why: ${p.queuedCount} most used clips in ${android.os.SystemClock.uptimeMillis() - t0} ms"
    }, "sfx-warm").start()
}

fun warmChat(c: Context) {
    // Only one chat pool is ever created per process.
    if (chatPool != null) return
    val p = Pool(c, false)
    // Loads every non-ambient clip unpaced. Until a clip reports ready, playOne falls back to the
    // MediaPlayer route.
    Thread({ try { p.preload() } catch (e: Exception) {} }, "sfx-preload").start()
    // Assigned after the thread starts, so callers may use the pool while it is still loading.
    chatPool = p
}

// start point for a live clip: 110 ms before the remaining audio ends (at most 20 s ahead)
fun liveAt(remainingAudioMs: Long): Long =
    if (remainingAudioMs > 40) (minOf(remainingAudioMs, 20000L) - 110).coerceAtLeast(0) else 0

/** Delay from the trigger: chars at the trigger times ms per char, minus what already played, plus 80 ms; at most remainingMs + 250. */
fun cueDelay(charsAtTrigger: Int, msPerChar: Double, playedMs: Long, remainingMs: Long): Long {
    // Upper bound: the remaining audio capped at 20 s plus 250 ms, so a cue never lands after the
    // speech ends.
    val latest = remainingMs.coerceIn(0L, 20000L) + 250L // remaining time capped at 20 s
    // A zero or negative rate cannot place the cue by characters, so it goes to the latest point.
    if (msPerChar <= 0) return latest
    // Example: 100 chars at 84 ms/char with 3000 ms already played gives 8400 - 3000 + 80 = 5480
    // ms. With 10000 ms remaining the limit is 10250, so 5480 stands; a negative result becomes 0.
    val t = (charsAtTrigger * msPerChar).toLong() - playedMs + 80L
    return t.coerceIn(0L, latest)
}

/** When done, the measured speed of the turn wins; otherwise the slower of learnt (default 84 ms/char) and measured. */
fun cueRate(learnt: Double, done: Boolean, chars: Int, audioMs: Long): Double {
    // A measured rate needs at least 20 chars and 800 ms, and it is clamped to 30..200 ms/char.
    // Example: 50 chars in 4000 ms gives 80.
    val part = if (chars >= 20 && audioMs >= 800) (audioMs.toDouble() / chars).coerceIn(30.0, 200.0) else 0.0
    // At turn end the measured 80 is used as it is. Mid-turn, with nothing learnt, the rate is
    // max(84, 80) = 84, so cues lean late rather than early.
    if (done && part > 0.0) return part
    val b = if (learnt > 0.0) learnt else 84.0
    return maxOf(b, part)
}

/**
 * Needs at least 25 chars and 800 ms of audio; shorter turns keep the old rate.
 */
fun turnRate(old: Double, chars: Int, audioMs: Long): Double {
    if (chars < 25 || audioMs < 800) return old
    val now = (audioMs.toDouble() / chars).coerceIn(30.0, 200.0)
    // Weights the new turn at 70 %. Example: old 90, 100 chars in 7000 ms gives now 70, and 0.3*90
    // + 0.7*70 = 76.
    return if (old <= 0) now else 0.3 * old + 0.7 * now
}

// slower blend than turnRate: 60 % old, 40 % new
fun rate(old: Double, chars: Int, audioMs: Long): Double {
    // Needs at least 20 chars and 1000 ms of audio before it updates.
    if (chars < 20 || audioMs < 1000) return old
    val now = (audioMs.toDouble() / chars).coerceIn(30.0, 200.0)
    // With the same example, 0.6*90 + 0.4*70 = 82; a first measurement (old <= 0) is taken as it
    // is.
    return if (old <= 0) now else 0.6 * old + 0.4 * now
}

/// Live pool handoff.
fun reusePool(exists: Boolean, released: Boolean, sameUsage: Boolean, legacy: Boolean): Boolean =
    exists && !released && sameUsage && !legacy

// Returns the pool and whether it still has to be preloaded.
fun livePoolStart(c: Context, legacy: Boolean): Pair<Pool, Boolean> {
    // Cancels any pending ten-minute release so the pool about to be adopted cannot be freed under
    // the new session.
    try { poolHandler.removeCallbacks(poolRelease) } catch (e: Exception) {}
    // A parked pool is preferred over one still registered as live.
    val p = keptPool ?: livePool
    keptPool = null
    // Reused only if not released, built for call audio, and the session is not legacy. The second
    // value tells the caller a full preload is still needed, e.g. after a startup-only warm-up.
    if (p != null && reusePool(true, p.released, p.callAudio, legacy)) {
        livePool = p
        return p to !p.complete
    }
    // A pool that cannot be reused, including a live pool from a session that never ended, is
    // released before a new one replaces it.
    p?.release()
    val pool = Pool(c, true)
    livePool = pool
    // A fresh pool always needs its preload.
    return pool to true
}

// Keeps the pool for 10 minutes unless legacy; released right away otherwise.
fun livePoolEnd(legacy: Boolean) {
    // The live slot is cleared first, so a paced preload on this pool stops at its next idle
    // check.
    val p = livePool
    livePool = null
    if (!legacy && p != null) {
        val old = keptPool
        // Releases a different parked pool so at most one pool is parked at a time; the identity
        // check keeps the pool from releasing itself.
        if (old != null && old !== p) old.release()
        keptPool = p
        try {
            poolHandler.removeCallbacks(poolRelease)
            // Reposts the release so the ten minutes count from this session's end.
            poolHandler.postDelayed(poolRelease, 600000L)
        } catch (e: Exception) {
            // If the timer cannot be scheduled, the pool is released right away instead of being
            // parked with no release pending.
            p.release()
            keptPool = null
        }
        return
    }
    // Legacy sessions release their pool immediately.
    p?.release()
}

// numbered variants of a clip: sfx/<name>_<digits>.ogg, sorted and cached per name
@Synchronized
@Throws(IOException::class)
fun variants(c: Context, name: String): List<String> =
    variants.getOrPut(name) {
        (c.assets.list("sfx") ?: emptyArray()).filter {
            // Only "<name>_<digits>.ogg" counts. For "dog", "dog_1.ogg" and "dog_2.ogg" match,
            // while "dog_bark_big_1.ogg" does not, because "bark_big_1" is not all digits. The
            // sort is by text, so "dog_10.ogg" comes before "dog_2.ogg".
            it.startsWith(name + "_") &&
                it.removePrefix(name + "_").removeSuffix(".ogg").all { ch -> ch.isDigit() } &&
                it.endsWith(".ogg")
        }.sorted()
    }

    // ── VARIETY: keyed event sounds carry several takes each ─────────────
    // One take from a key's variant pool is chosen per play and won't
    // repeat back-to-back.
    @Synchronized
    fun pick(name: String, all: List<String>, rnd: Random = Random.Default): String {
        // No variants gives the plain "<name>.ogg" file name.
        if (all.isEmpty()) return "$name.ogg"
        // With two or more variants the last pick is excluded, so two variants strictly alternate.
        // With exactly one, it repeats.
        val pool = if (all.size > 1) all.filter { it != lastPick[name] } else all
        // Uses the supplied Random, so a seeded one makes picks repeatable.
        val pick = pool[rnd.nextInt(pool.size)]
        lastPick[name] = pick
        return pick
    }

    /**
     * Asset listing errors from variants() propagate to the caller as IOException.
     */
    @Throws(IOException::class)
    fun variant(c: Context, name: String): String = pick(name, variants(c, name))

    @Volatile
    var ambience: Ambience? = null

    // ── AMBIENCE: a looping bed per scene plus an optional second layer ──
    // Volume changes are ramped in small steps on the main looper.
    class Ambience(c: Context, private val callAudio: Boolean) {
        /**
         * Volume model: BASE is the default bed level, DUCK multiplies it while speech plays, and
         * LAYER_VOL scales the layer below the bed. Example: 0.22 ducked gives 0.099 for the bed
         * and about 0.054 for the layer.
         */
        companion object {
            const val BASE = 0.22f
            const val DUCK = 0.45f
            const val FADE_OUT_MS = 2500L
            const val LAYER_VOL = 0.55f
            const val XFADE_MS = 1500L

            // Scene → extra ambience layer played under the main bed.
            val LAYER: Map<String, String> = mapOf(
                "desert" to "desert_wind", "sandstorm" to "wind_strong",
                "polar" to "wind", "blizzard" to "wind_strong",
                "snowfall" to "wind", "castle" to "fireplace", "haunted" to "wind",
                "thunderstorm" to "rain_heavy", "storm" to "rain",
                "farm" to "morning", "village" to "morning", "harbor" to "waves",
                "boat" to "waves", "jungle" to "river", "campfire" to "night",
                "cave" to "stream", "forest" to "stream", "market" to "city",
                "park" to "morning"
            )
        }

        /**
         * Read by vol() for every ramp target and set only by duck().
         */
        @Volatile
        private var ducked = false
        /**
         * Optional second loop under the bed, chosen from LAYER by scene.
         */
        @Volatile
        private var layer: MediaPlayer? = null
        /**
         * Current scene bed. It is null while nothing plays and during a switch.
         */
        @Volatile
        private var mp: MediaPlayer? = null
        private val ctx = c.applicationContext
        /**
         * Call audio uses the voice-communication usage so the bed is heard on the call path;
         * otherwise the media usage is used.
         */
        private val attrs = AudioAttributes.Builder()
            .setUsage(if (callAudio) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        /**
         * The scene currently playing, or empty. It is set only after a new bed has started.
         */
        @Volatile
        var scene: String = ""
            private set
        /**
         * Public and unsynchronized. A new value takes effect at the next set() ramp or duck()
         * change.
         */
        var level: Float = BASE
        private val h = Handler(Looper.getMainLooper())

        /**
         * Every ramp and volume change goes through this, so ducking and level always combine the
         * same way.
         */
        private fun vol(): Float = if (ducked) level * DUCK else level

        // Moves the volume from `from` to `to` over `ms` in 12 steps,
        // releasing the player after the last step when asked.
        private fun ramp(p: MediaPlayer, from: Float, to: Float, ms: Long, release: Boolean) {
            // Twelve main-looper steps at i*ms/12. Example: a 1500 ms fade steps every 125 ms, and
            // from 0 to 0.22 the first step is about 0.018. The player is released after the last
            // step when release is set.
            val steps = 12
            for (i in 1..steps) {
                h.postDelayed({
                    val v = (to - from) * i / steps + from
                    try {
                        p.setVolume(v, v)
                        // Errors from a player already released are swallowed, so a late step does
                        // nothing.
                        if (i == steps && release) p.release()
                    } catch (e: Exception) {}
                }, i * ms / steps)
            }
        }

        // Cross-fades to `scene0`; "off" or blank fades everything out.
        @Synchronized
        fun set(scene0: String): Boolean {
            // New scenes need LtUserIntent.fxAllowed; turning off is always allowed.
            if (scene0.isNotBlank() && scene0 != "off" && !LtUserIntent.fxAllowed()) return false
            // Asking for the scene already playing is a no-op that reports success.
            if (scene0 == scene && mp != null) return true
            // The old bed is detached before fading, so the fields already describe the new state
            // while the old player fades out.
            val old = mp
            mp = null
            scene = ""
            // Switching scenes cross-fades in 1.5 s; turning off fades out over 2.5 s.
            val fade = if (scene0 != "off" && scene0.isNotBlank()) XFADE_MS else FADE_OUT_MS
            // Each fade starts from the current effective volume, so a ducked bed fades from its
            // ducked level.
            old?.let { ramp(it, vol(), 0f, fade, true) }
            // The layer fades from its scaled volume and is released at the end of its ramp, like
            // the bed.
            layer?.let { ramp(it, vol() * LAYER_VOL, 0f, fade, true) }
            layer = null
            // Off or blank stops here, after both fades are scheduled.
            if (scene0 == "off" || scene0.isBlank()) return true
            // Only scenes listed in LAYER get a layer. A layer that fails to load is released and
            // the scene goes on without it.
            LAYER[scene0]?.let { ln ->
                var lq: MediaPlayer? = null
                try {
                    // The layer file is a variant of "amb_<layer>", picked by the same no-repeat
                    // rule as effects.
                    val fd = ctx.assets.openFd("sfx/" + LtSfx.variant(ctx, "amb_$ln"))
                    val q = MediaPlayer()
                    lq = q
                    try {
                        q.setAudioAttributes(attrs)
                        q.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                    } finally {
                        // The descriptor is closed right after setDataSource, whether or not that
                        // call succeeds.
                        fd.close()
                    }
                    q.isLooping = true
                    q.prepare()
                    // Starts silent and ramps up over the cross-fade time, so it rises while the
                    // old bed falls.
                    q.setVolume(0f, 0f)
                    q.start()
                    ramp(q, 0f, vol() * LAYER_VOL, XFADE_MS, false)
                    layer = q
                } catch (e: Exception) {
                    try { lq?.release() } catch (_: Exception) {}
                }
            }
            // Kept outside the try block so a failed start can still release it.
            var bed: MediaPlayer? = null
            return try {
                // The bed file is a variant of "amb_<scene>", picked the same way as the layer.
                val fd = ctx.assets.openFd("sfx/" + LtSfx.variant(ctx, "amb_$scene0"))
                val p = MediaPlayer()
                bed = p
                try {
                    p.setAudioAttributes(attrs)
                    // The descriptor is closed right after setDataSource, whether or not that call
                    // succeeds.
                    p.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                } finally { fd.close() }
                p.isLooping = true
                p.prepare()
                p.setVolume(0f, 0f)
                p.start()
                // The bed rises from silence to the current effective volume over the cross-fade
                // time.
                ramp(p, 0f, vol(), XFADE_MS, false)
                // Recorded only after prepare and start succeed, so scene and mp never point at a
                // half-built player.
                mp = p
                scene = scene0
                true
            } catch (e: Exception) {
                // A failed bed is released and reported as false, with scene left empty.
                try { bed?.release() } catch (_: Exception) {}
                false
            }
        }

        /**
         * Unchanged state returns early, so repeated calls do no work.
         */
        fun duck(on: Boolean) {
            if (ducked == on) return
            ducked = on
            try {
                // Ducking jumps straight to the new volume without a ramp. Errors from released
                // players are swallowed.
                mp?.setVolume(vol(), vol())
                layer?.setVolume(vol() * LAYER_VOL, vol() * LAYER_VOL)
            } catch (e: Exception) {}
        }

        /**
         * Same path as set("off"): a 2.5 s fade, then release.
         */
        fun fadeOut(): Boolean = set("off")

        @Synchronized
        fun stop() {
            // Releases the bed and the layer at once with no fade. It is synchronized with set(),
            // so it cannot interleave with a switch.
            mp?.let {
                try {
                    it.release()
                } catch (e: Exception) {}
            }
            mp = null
            layer?.let {
                try {
                    it.release()
                } catch (e: Exception) {}
            }
            layer = null
            scene = ""
        }
    }

    // ── CUES: spoken phrases (Arabic and English) matched against what
    // was heard.
    /** Detects spoken cues in streamed narration text and turns them into effect ids. */
    class Cues(private val heard: () -> String = { "" }) {
        // Clears all per-turn state: text, fired ids, positions, the scan index, the previous
        // sentence and the last narrated seconds.
        fun reset() { said.setLength(0); fired.clear(); pos.clear(); scanned = 0; prev=""; lastSec=null }
        /** Text position recorded for a story effect `id`, if any. */
        fun posOf(id: String) = pos[id]

        /** Effect ids already emitted, without ambience, the story end marker
         *  or repeat counts. */
        fun fired() = fired.filter { !it.startsWith("amb:") && it != "story_end" }.map { it.substringBefore(':') }.toSet()
        // Everything fed so far in this session; scan() reads it from the scanned index.
        private val said = StringBuilder()
        // Index in said up to which complete sentences have already been checked.
        private var scanned = 0
        // The previous normalized sentence, joined in front of the next one so a cue phrase split
        // by a comma or a full stop is still found.
        private var prev = ""   // cross-chunk sentence continuity
        // Kept across sentences so a countdown named in one sentence can still be used by
        // LtCountdown.detect in a later one.
        private var lastSec: Int? = null   // last narrated number of seconds

        /** Ids already fired this session — line-by-line detector guard. */
        private val fired = LinkedHashSet<String>()

        /** text position just after which each story effect was detected. */
        private val pos = HashMap<String, Int>()

        /** Feed the AI's streaming text; returns the cue ids of newly completed sentences. */
        fun feed(t: String): List<String> { said.append(t); return scan(false) }

        /** Call at turn end: scans the tail and may add a laugh after a joke. */
        fun end(): List<String> {
            // The final scan also consumes any unterminated tail as one last sentence.
            val out = scan(true).toMutableList()
            // The user's own words are checked for a joke request.
            val h = norm(heard())
            val all = norm(said.toString())
            // A joke was asked for or told: close with a laugh, unless few cues are
            // left, a laugh already fired, or the narration ends in a question or riddle.
            if (fired.size < 3 && "laugh" !in fired() && all.isNotBlank() &&
                (JOKE_ASK.containsMatchIn(h) || JOKE_SAID.containsMatchIn(all)) &&
                !LtFxGate.endsWithQuestion(said.toString()) &&
                !LtFxGate.RIDDLE.containsMatchIn(all)) {
                // Goes through add(), so the laugh still respects the cap and the once-per-name
                // rule.
                out += add("laugh")
            }
            return out.filter { it.isNotEmpty() }
        }

        private fun add(id: String): String {
            // Per-session cap, higher while a story runs; ticks, ambience and the
            // story end do not count. Each effect name fires only once.
            val cap = if (LtStory.on) 7 else 3
            // Ticks, scenes and the story end are left out of the count, so a countdown never uses
            // up a game or story effect.
            val nonTick = fired.count { !it.startsWith("tick") && !it.startsWith("amb:") && it != "story_end" }
            // Dedupe uses fired(), which strips seconds, so "footsteps_wood:3" blocks a plain
            // "footsteps_wood". Example: with story mode off and {win, correct, applause} fired,
            // any further id returns "".
            return if (nonTick < cap && id.substringBefore(':') !in fired()) { fired += id; id } else ""
        }

        private fun scan(final: Boolean): List<String> {
            // Cue ids detected in this call, in detection order.
            val out = mutableListOf<String>()
            // Walks one complete sentence at a time, from the first unchecked character.
            while (scanned < said.length) {
                // END matches terminal punctuation, newlines, or a comma followed by a space.
                val m = END.find(said, scanned)
                // Without a terminator a non-final scan stops and waits for more text; the final
                // scan takes the rest as one sentence.
                val end = if (m != null) m.range.last + 1 else { if (final) said.length else break }
                val start0 = scanned
                // scanned moves past the sentence before any detection, so each sentence is
                // examined once.
                val s = norm(said.substring(scanned, end)); scanned = end
                // detect over the previous sentence too, so a cue split across
                // sentences is still seen
                val detectionText = "$prev $s"

                // Checks the previous sentence together with this one. A cue seen again in the
                // joined text is refused by add(), because its name has already fired.
                for (id in sentence(detectionText)) add(id).let { if (it.isNotEmpty()) { out += it } }

                // Story detection uses only the current sentence, not the joined text.
                if (LtStory.on) {
                    // Scene changes go out as "amb:<scene>", once per scene and outside the cap.
                    LtStory.scene(s)?.let { sc -> val k = "amb:$sc"; if (k !in fired) { fired += k; out += k } }
                    // Records where each story effect was found: the sentence start plus the
                    // offset LtStory.effectsAt reports, plus one.
                    for ((wi, id) in LtStory.effectsAt(s)) add(id).let { if (it.isNotEmpty()) { out += it; pos[id] = start0 + wi + 1 } }
                    // The story end marker fires once per session and does not count toward the
                    // cap.
                    if (LtStory.ends(s) && "story_end" !in fired) { fired += "story_end"; out += "story_end" }
                }

                // Countdowns: track narrated seconds and fire one tick rhythm,
                // only while no tick has gone out this session.
                LtCountdown.seconds(s)?.let { lastSec = it }
                // At most one tick rhythm per session; once any tick id has fired, countdown
                // detection stops.
                if (fired.none { it.startsWith("tick") }) {
                    val done = lastSec
                    // the sentence first, then the whole text so far
                    val max = LtCountdown.detect(s, done)
                        ?: LtCountdown.sequence(norm(said.substring(0, end)))
                    // The count is clamped to 2..120 seconds. The tick is added directly, outside
                    // add(), so the cap never blocks it.
                    if (max != null) { val id = "tick:${max.coerceIn(2, 120)}"; fired += id; out += id }
                }
                // Remembered for the next sentence's joined detection text.
                prev = s
            }
            // In story mode also scan the unfinished tail up to its last complete word.
            if (!final && LtStory.on && scanned < said.length) {
                // The unfinished text after the last complete sentence; it is left unconsumed for
                // the next scan.
                val tail = said.substring(scanned)
                // cut at the last space: the tail may END mid-word, and a
                // cue must never fire on half a token
                val cut = tail.lastIndexOf(' ')
                // A tail with no inner space has no complete word and is skipped.
                if (cut > 0) {
                    val s = norm(tail.substring(0, cut + 1))
                    LtStory.scene(s)?.let { sc -> val k="amb:$sc"; if (k !in fired) { fired += k; out += k } }
                    // The tail is not consumed here, so a cue that fires now is refused by add()
                    // when the same text is scanned again as a full sentence.
                    for ((wi, id) in LtStory.effectsAt(s)) add(id).let { if (it.isNotEmpty()) { out += it; pos[id] = scanned + wi + 1 } }
                }
            }
            return out
        }

        companion object {
            /**
             * Matches the default per-session cap used in add() when no story runs.
             */
            const val MAX = 3

            // Sentence ends: terminal punctuation or newlines, or a comma
            // (Arabic or ASCII) followed by whitespace.
            private val END = Regex("[.!?؟\n]+|[،,]\\s")
            /**
             * Looked for in the user's words. JOKE_SAID, the next pattern, is looked for in the
             * narration. Either one enables the closing laugh in end().
             */
            private val JOKE_ASK = Regex("نكت|ضحكني|\\bjoke|make me laugh")
            private val JOKE_SAID = Regex("ههه|haha|نكته ثانيه|here'?s a joke")
            /**
             * The three hand patterns are counted together in sentence() to tell a
             * rock-paper-scissors reveal from a tie.
             */
            private val ROCK = Regex("حجر|صخر|\\brock|\\bstone")
            private val PAPER = Regex("ورق|\\bpaper")
            private val SCIS = Regex("مقص|\\bscissor")
            /**
             * A tie phrase counts only when exactly one hand is named.
             */
            private val TIE = Regex("تعادل|نفس الشي|كلنا|\\btie\\b|\\bdraw\\b|\\bboth\\b|same")
            // ROCK-PAPER-SCISSORS reveal phrases, Arabic and English.
            private val RPS_REVEAL = Regex(
                "اخترت|انا طلع|طلع|ضد|يغلب|غلب|يغطي|تغطي|غطت|يقص|قص|يكسر|كسر|" +
                        "فزت|فاز|خسر|تعادل|\\bvs\\b|\\bbeats|\\bcovers|\\bcuts|\\bcrush|\\bwin|\\blose|\\bchose|\\bpicked|\\bi got\\b|\\btie\\b"
            )
            /**
             * Phrases where the user wins, in either language, such as "you win" or "i lost". It
             * is checked before YOU_LOSE, so a sentence matching both gives "win".
             */
            private val YOU_WIN = Regex(
                "انت (الي |اللي )?(فزت|الفايز)|فزت انت|مبروك فزت|غلبتني|" +
                        "انا خسرت|you (win|won)|i lose|i lost"
            )
            /**
             * Phrases where the assistant wins, such as "i win" or "you lost"; these map to
             * "lose".
             */
            private val YOU_LOSE = Regex(
                "انا (الي |اللي )?(فزت|الفايز)|فزت انا|غلبتك|فزت عليك|" +
                        "انت خسرت|خسرت انت|hard luck|you (lose|lost)|i (win|won)"
            )
            private val NUM: Map<String, Int> = mapOf(
                "وحده" to 1, "ثنتين" to 2, "ثلاث" to 3, "اربع" to 4, "خمس" to 5,
                "ست" to 6, "سبع" to 7, "ثمان" to 8, "تسع" to 9, "عشر" to 10,
                "عشرين" to 20, "ثلاثين" to 30, "one" to 1, "two" to 2, "three" to 3,
                "four" to 4, "five" to 5, "six" to 6, "seven" to 7, "eight" to 8,
                "nine" to 9, "ten" to 10, "fifteen" to 15, "twenty" to 20, "thirty" to 30
            )
            private val SECS = Regex("(\\d{1,2}|[\\p{L}]+) ?(ثواني|ثوان|ثانيه|seconds?)")
            private val TIMER = Regex("مؤقت|عندك|بعد|العد|عد تنازلي|ابدا|يلا|بسرعه|timer|countdown|you have|go\\b|start")
            /**
             * Checked before WRONG, so a sentence matching both gives "correct".
             */
            private val CORRECT = Regex("(اجابه|جوابك|اجابتك) (صحيحه|صح)|صح عليك|that'?s (correct|right)|correct answer|\\bcorrect!")
            private val WRONG = Regex("(اجابه|جوابك|اجابتك) (خاطئه|غلط|خطا)|للاسف (غلط|خطا)|wrong answer|that'?s (wrong|incorrect)|\\bincorrect")
            private val THINK = Regex("^\\s*(همم+|امم+|خليني افكر|خلني افكر|let me think|hmm+)\\b")
            private val REVEAL = Regex("(و ?الجواب (الصحيح )?هو|الجواب النهائي|and the (right )?answer is|the moment of truth|لحظه الحقيقه)")
            private val CHAMPION = Regex("(انت البطل|فزت باللعبه|علامه كامله|you('re| are) the champion|you won the (whole )?game|perfect score)")
            private val NEAR_MISS = Regex("(قريب جدا|كنت قريب|قربت|so close|almost had it|close but)")
            private val DOOR_OPEN = Regex("(فتح (ال)?باب|انفتح (ال)?باب|الباب انفتح|opens? the door|opened the door|the door creaked)")
            private val DOOR_SHUT = Regex("(سكر (ال)?باب|قفل (ال)?باب|انقفل (ال)?باب|closed the door|shut the door|door slammed)")
            private val WALK = Regex("(مشي ببطء|صوت خطوات|خطوات تقترب|footsteps|walked slowly|tiptoed)")
            private val KNOCK = Regex("(دق (ال)?باب|طق (ال)?باب|knock,? knock|knocked on the door)")
            private val THUNDER = Regex("(الرعد|رعد بعيد|thunder (rumbled|roared))")
            private val CONGRATS = Regex("مبروك|الف مبروك|congratulations|congrats")

            /** Map one sentence to the game and scene cue ids it voices. */
            fun sentence(s: String): List<String> {
                // Cue ids for one normalized sentence. Game results come first; scene cues are
                // considered only when no game cue matched.
                val out = mutableListOf<String>()
                val r = ROCK.containsMatchIn(s); val p = PAPER.containsMatchIn(s); val sc = SCIS.containsMatchIn(s)
                // Counts how many different hands the sentence names.
                val n = listOf(r, p, sc).count { it }
                // Hands alone never fire; a reveal or result word must appear too. Example: "rock
                // beats scissors" names two hands and contains "beats", so it gives
                // rps_rock_scissors. With all three hands named, rock and paper wins.
                if (n >= 1 && RPS_REVEAL.containsMatchIn(s)) when {
                    n >= 2 && r && p -> out += "rps_rock_paper"
                    n >= 2 && sc && p -> out += "rps_scissors"
                    n >= 2 && r && sc -> out += "rps_rock_scissors"
                    // Example: "we both picked rock" names one hand, and "both" matches TIE, so it
                    // gives rps_rock_rock.
                    n == 1 && TIE.containsMatchIn(s) -> out += if (r) "rps_rock_rock" else if (p) "rps_paper_paper" else "rps_scissors_scissors"
                }
                when {
                    // Win and lose are exclusive, and win is tested first.
                    YOU_WIN.containsMatchIn(s) -> out += "win"
                    YOU_LOSE.containsMatchIn(s) -> out += "lose"
                }
                when {
                    // Correct and wrong are exclusive, and correct is tested first.
                    CORRECT.containsMatchIn(s) -> out += "correct"
                    WRONG.containsMatchIn(s) -> out += "wrong"
                }
                // Congratulations add applause unless this sentence already produced "win".
                if (CONGRATS.containsMatchIn(s) && out.none { it == "win" }) out += "applause"
                // A champion phrase adds the big crowd cheer even when other cues matched.
                if (CHAMPION.containsMatchIn(s)) out += "crowd_cheer_big"
                // Only the first matching scene pattern fires, in this order, and only when
                // nothing else matched.
                if (out.isEmpty()) when {
                    THINK.containsMatchIn(s) -> out += "hum_think"
                    REVEAL.containsMatchIn(s) -> out += "suspense_build"
                    NEAR_MISS.containsMatchIn(s) -> out += "crowd_aww"
                    DOOR_OPEN.containsMatchIn(s) -> out += "door_creak"
                    DOOR_SHUT.containsMatchIn(s) -> out += "door_close"
                    // Footsteps come with 3 seconds, which the player loops for that long.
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

    /**
     * Pending live cues, at most two, one per name before the colon, scheduled back to back by
     * due().
     */
    class LiveQueue {
        private val q = mutableListOf<String>()
        // At most two pending cues, and only one per effect name.
        @Synchronized fun add(id: String) { if (q.none { it.substringBefore(':') == id.substringBefore(':') } && q.size < 2) q.add(id) }
        /**
         * Drops every pending cue without scheduling it.
         */
        @Synchronized fun clear() = q.clear()
        /**
         * Matches by name before the colon, so "tick:3" counts for "tick".
         */
        @Synchronized fun has(id: String) = q.any { it.substringBefore(':') == id.substringBefore(':') }
        @Synchronized fun size() = q.size

        /** Schedule every pending cue back-to-back after the remaining audio
         *  (clamped to 20 s) plus a short gap: returns (delay_ms_from_now, token)
         *  pairs and empties the queue. */
        @Synchronized fun due(remainingAudioMs: Long): List<Pair<Long, String>> {
            // Example: 3000 ms of speech remaining and ["drumroll:4", "laugh"] give drumroll at
            // 3250 ms and laugh at 3250 + 4000 + 1600 = 8850 ms. More than 20 s remaining is
            // treated as 20 s.
            var t = 250L + remainingAudioMs.coerceIn(0L, 20_000L)
            // Each cue advances the clock by its seconds plus a 1.6 s allowance, so a looped cue
            // finishes before the next one starts.
            val out = q.map { tok -> (t to tok).also { t += parse(tok).second.toLong() * 1000L + 1600L } }
            q.clear(); return out
        }

        /**
         * Equal to the 250 ms lead that due() adds as a literal.
         */
        companion object { const val GAP = 250L }
    }

    /** Plays bundled effects through MediaPlayer. */
    class Player(c: Context, private val callAudio: Boolean, private val preview: Boolean = false) {
        /**
         * Creating a player also runs the one-time asset scan, so parse() sees only bundled
         * effects.
         */
        private val ctx = c.applicationContext.also { ensure(it) }
        /**
         * The MediaPlayer currently playing, if any. start() and release() keep it pointing at the
         * newest clip.
         */
        @Volatile private var mp: MediaPlayer? = null
        /**
         * Pending timer that ends a looped clip; stop() cancels it.
         */
        private var endLoop: Runnable? = null
        /**
         * Used for audio focus, which is requested only for media usage.
         */
        private val am = ctx.getSystemService(android.media.AudioManager::class.java)
        /**
         * Call audio uses the voice-communication usage; everything else uses the media usage.
         */
        private val attrs = android.media.AudioAttributes.Builder()
            .setUsage(if (callAudio) android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION else android.media.AudioAttributes.USAGE_MEDIA)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        /** Transient focus that lets other playback duck. */
        private val focus = android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attrs).build()
        /**
         * Main-looper handler that runs loop-end timers and chained starts.
         */
        private val handler = android.os.Handler(android.os.Looper.getMainLooper())
        /**
         * One waiting request (token, volume, callback) held while an rps_ clip plays; a newer
         * request replaces it.
         */
        @Volatile private var next: Triple<String, Float, () -> Unit>? = null
        /**
         * Base name of the last clip started, read to protect rps_ clips from being cut.
         */
        @Volatile private var playing = ""

        /** Plays [token] at a lower volume when [under] is set, with the tick ding enabled. */
        fun start(token: String, under: Boolean, done: () -> Unit = {}) {
            // 0.35 under speech and 0.8 otherwise; the tick-to-ding hand-off is always on here.
            start(token, if (under) 0.35f else 0.8f, true, done)
        }

        fun start(token: String, vol: Float, ding: Boolean, done: () -> Unit = {}) {
            // Parsed before the combined check, so for "a+b" this result is not used.
            val (base, tsec) = parse(token)
            // compound token "a+b": plays the parts in sequence.
            if (token.contains('+')) {
                val first = token.substringBefore('+')
                val rest = token.substringAfter('+')
                // Example: "rps_rock_paper+win" plays the rps clip, then posts "win" to the main
                // looper when it ends, and calls done only after the last part.
                start(first, vol, ding) { handler.post { start(rest, vol, ding, done) } }
                return
            }
            // Unknown names finish at once by calling done, so waiting callers are not held up.
            if (base.isEmpty()) { done(); return }
            // outside previews, the user intent gate decides; a blocked token is logged and skipped
            if (!preview && !LtUserIntent.mayPlay(token)) {
                // Previews skip the intent gate; other blocked tokens are logged and finish at
                // once.
                LtFxLog.add("drop $token: gate"); done(); return
            }
            // While an rps_ clip plays, a non-rps token waits in next instead of cutting it, and
            // its callback waits with it.
            val lp = mp
            if (lp != null && playing.startsWith("rps_") && !base.startsWith("rps_")) {
                next = Triple(token, vol, done); return
            }
            // Stops any current clip, cancels its loop timer and clears a waiting token before the
            // new clip starts.
            stop()
            var made: MediaPlayer? = null
            try {
                // The file is a variant of the base name, picked so the same take does not repeat
                // back to back.
                val afd = ctx.assets.openFd("sfx/${variant(ctx, base)}")
                val p = MediaPlayer()
                made = p
                p.setAudioAttributes(attrs)
                // The descriptor is closed right after setDataSource.
                try { p.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length) } finally { afd.close() }
                p.setVolume(vol, vol)
                // no focus request for call audio or while the assistant holds media
                if (!callAudio && !AssistMediaHold.holding) try { am?.requestAudioFocus(focus) } catch (_: Exception) {}
                // Completion releases the player, reports done, then starts any token that waited
                // behind an rps_ clip. Looped clips never complete on their own and are ended by
                // the timer.
                p.setOnCompletionListener {
                    release(it); done()
                    next?.let { n -> next = null; this.start(n.first, n.second, ding, n.third) }
                }
                // Returning true marks the error as handled, so no completion callback follows it.
                p.setOnErrorListener { m, _, _ -> release(m); done(); true }
                p.prepare()
                // Example: "tick:5" loops for 5 s. The timer then releases the player and, for
                // tick with ding on, plays "ding" and passes done on to it.
                if (tsec > 0) {
                    p.isLooping = true
                    endLoop = Runnable {
                        endLoop = null
                        // The timer acts only if this player is still current; a newer clip has
                        // already released it.
                        if (mp == p) { release(p)
                            if (base == "tick" && ding) start("ding", vol, true, done) else done() }
                    }
                    handler.postDelayed(endLoop!!, tsec * 1000L)
                }
                p.start()
                mp = p; playing = base
                // The family is marked as played once the clip has started, under its base name
                // without seconds.
                markPlayed(base)
                LtFxLog.add("play $token -> MediaPlayer playing=${p.isPlaying} ms=${p.duration} usage=media")
            } catch (e: Exception) { made?.let { release(it) }; LtFxLog.add("fail $token: $e"); done() }
        }

        /**
         * Clears mp only when it still points at this player, so releasing an old one never drops
         * the current clip.
         */
        private fun release(p: MediaPlayer) {
            try { p.release() } catch (_: Exception) {}
            if (mp == p) mp = null
            if (!callAudio) try { am?.abandonAudioFocusRequest(focus) } catch (_: Exception) {}
        }

        /** Plays [ids] one after another, waiting at most 4 s for each. */
        suspend fun playAll(ids: List<String>) {
            // Plays the ids in order. A clip that does not finish within 4 s is left running while
            // the next one starts.
            for (id in ids) {
                val d = kotlinx.coroutines.CompletableDeferred<Unit>()
                withContext(Dispatchers.Main) {
                    start(id, false) { d.complete(Unit) }
                }
                // Starts happen on the main thread; the wait happens on the caller's dispatcher.
                withTimeoutOrNull(4000) { d.await() }
            }
        }

        /** Plays [id] and waits until it ends, at most [maxMs0] plus its loop time. */
        suspend fun playOne(id: String, maxMs0: Long) {
            // Chat-pool fast path first, with the MediaPlayer route as fallback.
            val (pn, ps) = parse(id); val cp = chatPool
            // plain non-rps_ tokens go through the chat pool when it can play them; the rest use start()
            if (!callAudio && ps == 0 && !pn.startsWith("rps_") && cp != null && cp.play(pn)) {
                // Waits for the pool clip's length or maxMs0, whichever is shorter. A clip the
                // pool dropped still waits on lastMs.
                delay(minOf(cp.lastMs, maxMs0)); return
            }
            // Example: maxMs0 3000 with "rain:10" gives 3000 + 10000 + 2500 = 15500 ms; a token
            // without seconds waits at most maxMs0.
            val bounded = maxMs0 + parse(id).second * 1000L + (if (parse(id).second > 0) 2500 else 0)
            val d = kotlinx.coroutines.CompletableDeferred<Unit>()
            withContext(Dispatchers.Main) { start(id, false) { d.complete(Unit) } }
            // A timeout just returns; the clip keeps playing.
            withTimeoutOrNull(bounded) { d.await() }
        }

        /**
         * Clears the waiting token before the release, so no completion hand-off can start it.
         */
        fun stop() {
            next = null; endLoop?.let { handler.removeCallbacks(it) }; endLoop = null
            mp?.let { release(it) }
        }
    }

    /** One spoken text segment with an optional effect id. */
    data class Seg(val text: String, val fx: String? = null)

    /**
     * SoundPool player for the short effects in assets/sfx (ambient clips excluded).
     * Game sounds skip the slot pacing and replace each other; all other effects are paced by slot().
     */
    class Pool(c: Context, val callAudio: Boolean) {
        /**
         * The application context, so the pool never holds on to an Activity.
         */
        private val ctx = c.applicationContext
        // Call audio uses the voice-communication usage, everything else the media usage.
        private val sp = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(
            AudioAttributes.Builder().setUsage(
                if (callAudio) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        ).build()
        /**
         * Sound name mapped to the SoundPool ids of all its loaded variants.
         */
        private val ids = java.util.concurrent.ConcurrentHashMap<String, MutableList<Int>>()
        /**
         * Ids whose load reported success; playNow only picks from these.
         */
        private val ready = java.util.concurrent.ConcurrentHashMap.newKeySet<Int>()
        /**
         * Status 0 means the load succeeded. The first-ready time is taken the first time a
         * PRELOAD_FIRST clip finishes.
         */
        init { sp.setOnLoadCompleteListener { _, sid, st ->
            if (st == 0) {
                ready.add(sid)
                loaded++
                if (firstReadyMs < 0 && firstIds.contains(sid)) firstReadyMs = SystemClock.uptimeMillis() - t0
            }
        } }
        /**
         * Counts sp.load calls, including clips still loading.
         */
        val queuedCount: Int get() = durs.size

        /**
         * Each file is handed to SoundPool at most once, whether by preload or by want.
         */
        private val queuedFiles = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
        /**
         * True while a paced preload runs; a second paced call returns false at once.
         */
        private val trickling = java.util.concurrent.atomic.AtomicBoolean(false)
        /**
         * Successful loads reported by the listener.
         */
        @Volatile
        var loaded = 0
            private set
        /**
         * Files queued by the latest preload pass.
         */
        @Volatile
        var trickled = 0
            private set
        /**
         * Set by release(). It stops preloads and want(), and makes livePoolStart refuse reuse.
         */
        @Volatile
        var released = false
            private set
        /**
         * True only after a full, non-startup pass that was not cut short by release.
         */
        @Volatile
        var complete = false
            private set
        /**
         * Total time the latest paced pass spent waiting for the session to go idle.
         */
        @Volatile
        var waitedMs = 0L
            private set
        /**
         * Milliseconds from the first preload to the first ready PRELOAD_FIRST clip, or -1 until
         * then.
         */
        @Volatile
        var firstReadyMs = -1L
            private set
        /**
         * SoundPool ids of the PRELOAD_FIRST clips, used for the first-ready timing.
         */
        private val firstIds = java.util.concurrent.ConcurrentHashMap.newKeySet<Int>()
        /**
         * Names already requested through want(), so each is loaded at most once.
         */
        private val wanted = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
        // Expected duration in ms per loaded sound id.
        private val durs = ConcurrentHashMap<Int, Long>()

        /**
         * Returns false only when another paced pass is already running.
         */
        fun preload(startup: Boolean = false, paceMs: Long = 0L): Boolean {
            // Only one paced trickle (paceMs > 0) runs at a time; an unpaced call skips the flag
            // and simply waits for the lock of preloadLocked.
            if (paceMs > 0 && !trickling.compareAndSet(false, true)) return false
            // The trickle flag is reset even if loading throws.
            try { preloadLocked(startup, paceMs) } finally { if (paceMs > 0) trickling.set(false) }
            return true
        }

        @Synchronized
        private fun preloadLocked(firstOnly: Boolean, pauseMs: Long) {
            // Loads every non-ambient .ogg in sfx/ in preloadOrder; firstOnly limits it to the first clips.
            val files = try { ctx.assets.list("sfx") ?: arrayOf() } catch (e: Exception) { arrayOf<String>() }
            // The timing base is set once, on the first pass.
            if (t0 == 0L) t0 = SystemClock.uptimeMillis()
            // Per-pass counters start again at zero on each call.
            waitedMs = 0L
            trickled = 0
            // PRELOAD_FIRST clips load first, so the most used effects are ready soonest.
            for (f in (preloadOrder(files.toList()))) {
                // Release stops the pass between files.
                if (released) break
                if (!f.endsWith(".ogg") || f.startsWith("amb_")) continue
                // A startup pass skips everything outside PRELOAD_FIRST.
                if (firstOnly && !isFirst(f)) continue
                // A paced trickle waits until the live game is idle; an unpaced load does not yield.
                if (pauseMs > 0 && !idleWait()) return
                // Returns false for files already queued or too large, so only new loads count and
                // get a pause afterwards.
                if (loadOne(f)) {
                    trickled++
                    if (pauseMs > 0) try { Thread.sleep(pauseMs) } catch (e: InterruptedException) { return }
                }
            }
            // complete only after a full pass that was not cut short by release
            if (!firstOnly && !released) complete = true
        }

        // True = load now. Waits while the live game is busy (polling every 200 ms) and, for at most 2 s,
        // while earlier loads are still pending (polling every 20 ms). False if released, replaced or interrupted.
        private fun idleWait(): Boolean {
            // Keeps waiting only while this pool is the live pool. A parked pool returns false at
            // once, which ends a paced pass.
            val w0 = SystemClock.uptimeMillis()
            while (!released && livePool === this) {
                // A throwing busy hook counts as idle.
                val busy = try { liveBusy?.invoke() == true } catch (e: Exception) { false }
                // Counts as behind when more than one queued clip has not yet reported loaded, but
                // only during the first 2 s of this wait.
                val behind = durs.size - loaded > 1 && SystemClock.uptimeMillis() - w0 < 2000L   // queued clips have not finished loading yet
                // Adds the time spent waiting to waitedMs before allowing the next load.
                if (!busy && !behind) { waitedMs += SystemClock.uptimeMillis() - w0; return true }
                // An interrupt while sleeping stops the pass.
                try { Thread.sleep(if (busy) 200L else 20L) } catch (e: InterruptedException) { return false }
            }
            return false
        }

        private fun loadOne(f: String): Boolean {
            // The first caller to claim a file loads it; later callers get false.
            if (!queuedFiles.add(f)) return false
            // Example: "laugh_woman_2.ogg" gives the name "laugh_woman".
            val name = f.removeSuffix(".ogg").substringBeforeLast('_')
            try {
                val fd = ctx.assets.openFd("sfx/$f")
                // Large files are claimed but not loaded, so no later call tries them again.
                if (fd.length > 160000) { fd.close(); return false }   // size cap
                // Uses a memoized duration when present and reads the container only for files not
                // seen before.
                val dur = DUR_MEMO[f] ?: run {
                    // Duration from the container header, memoized per file; 1500 ms if it cannot be read.
                    val d = try {
                        val x = android.media.MediaExtractor()
                        try {
                            x.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                            x.getTrackFormat(0).getLong(android.media.MediaFormat.KEY_DURATION) / 1000
                        } finally { x.release() }
                    } catch (e: Exception) { 1500L }
                    DUR_MEMO[f] = d; d
                }
                // The descriptor is closed right after handing it to SoundPool.
                val sid = sp.load(fd, 1); fd.close()
                // Stored before the load finishes, so lastMs has a length as soon as the clip
                // becomes playable.
                durs[sid] = dur
                // Checks ready here too, because the load listener may already have fired before
                // the id was added to firstIds.
                if (isFirst(f)) {
                    firstIds.add(sid)
                    if (ready.contains(sid) && firstReadyMs < 0) firstReadyMs = SystemClock.uptimeMillis() - t0   // already loaded
                }
                // Appends the id to its name's variant list; the list is synchronized because
                // playNow reads it from other threads.
                ids.getOrPut(name) { java.util.Collections.synchronizedList(ArrayList()) }.add(sid)
            } catch (e: Exception) {}
            // Also true after an exception, so the caller still counts and paces such a file.
            return true
        }

        /** Lazily loads all variants of one sound name on a background daemon thread, once per name. */
        fun want(name: String) {
            // Does nothing once the pool is released or fully loaded, or when the name was already
            // requested.
            if (released || complete || !wanted.add(name)) return
            Thread({
                // Background priority so loading does not compete with playback.
                try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) } catch (e: Exception) {}
                val files = try { ctx.assets.list("sfx") ?: arrayOf() } catch (e: Exception) { arrayOf<String>() }
                // Exact name match, so "laugh" loads "laugh_1.ogg" but not "laugh_woman_1.ogg".
                files.forEach { f -> if (f.endsWith(".ogg") && !f.startsWith("amb_") && f.removeSuffix(".ogg").substringBeforeLast('_') == name) loadOne(f) }
            }, "sfx-want").apply { isDaemon = true }.start()
        }

        // Last picked variant of each name, so the next pick can choose another one.
        private val last = java.util.concurrent.ConcurrentHashMap<String, Int>()
        /**
         * Main-looper handler for queued plays and fades.
         */
        private val h = android.os.Handler(android.os.Looper.getMainLooper())
        /**
         * Last play time per sound name and per family in one map, so slot() can check both.
         */
        private val lastByName = java.util.concurrent.ConcurrentHashMap<String, Long>()
        /**
         * Uptime at the first preload, the base for firstReadyMs.
         */
        @Volatile private var t0 = 0L
        /**
         * Time of the last play, or of the last reserved queue slot, in uptime ms.
         */
        @Volatile private var lastAt = 0L              // per-pool pacing state passed to slot()
        /**
         * Plays posted but not yet started. slot() queues only when this is zero.
         */
        @Volatile private var queued = 0
        // Last non-game effect stream, its volume and expected end, used by mustCut.
        @Volatile private var fxStream = 0
        /**
         * Stream id from the last sp.play; 0 means the play failed.
         */
        @Volatile private var lastStream = 0  // stream id from the last playNow()
        /**
         * Stream id of the last game sound, stopped when the next game sound starts.
         */
        @Volatile private var lastGameStream = 0  // stream of the last game sound
        /**
         * Volume of the last non-game effect, read by fade() when that effect is cut.
         */
        @Volatile private var fxVol = 0.8f
        /**
         * Expected end of the last non-game effect, compared by mustCut.
         */
        @Volatile private var fxEnd = 0L
        /**
         * Length in ms of the clip last chosen by playNow; it falls back to 1500.
         */
        @Volatile
        var lastMs = 0L
            private set

        // Not synchronized, so a caller is never blocked by a preload holding the lock.
        fun play(name: String, vol: Float = 0.8f): Boolean {
            // LtUserIntent decides whether the effect may play; a refusal counts as handled.
            if (!LtUserIntent.mayPlay(name)) return true
            // Game sounds skip pacing entirely: each one stops the previous game stream and plays
            // at once.
            if (LtFair.isGameSound(name)) {
                // A new game sound stops the previous game sound and plays at once.
                val prev = lastGameStream
                if (prev != 0) try { sp.stop(prev) } catch (e: Exception) {}
                val ok = playNow(name, vol)
                lastGameStream = lastStream
                return ok
            }
            // Pacing uses uptime, which matches the postAtTime clock used for queued plays.
            val now = android.os.SystemClock.uptimeMillis()
            val fam = family(name)
            // The newer of the name's and the family's last time counts as the repeat time.
            // Example: "laugh" at 1000 and "chuckle" at 1300 gives DROP. "dog" at 1300 gives QUEUE
            // for 1600, and "cat" at 1400, with one queued, gives DROP.
            val s = slot(now, lastAt, queued, maxOf(lastByName[name] ?: 0L, lastByName[fam] ?: 0L))
            when (s) {
                // A dropped effect still returns true, so callers do not retry it elsewhere.
                Slot.DROP -> { LtFxLog.add("drop $name: cooldown/repeat"); return true }
                Slot.QUEUE -> {
                    // Reserves the next slot 600 ms after the last one and stamps both the name
                    // and the family with it, so a quick repeat is dropped.
                    queued++; val at = lastAt + 600; lastAt = at; lastByName[name] = at; lastByName[fam] = at
                    // The result of the delayed play is not reported back; the call has already
                    // returned true.
                    h.postAtTime({ queued--; playNow(name, vol) }, at); return true
                }
                // Records the play time for both the name and its family before the clip starts.
                Slot.NOW -> { lastAt = now; lastByName[name] = now; lastByName[fam] = now }
            }
            return playNow(name, vol)
        }

        private fun playNow(name: String, vol: Float): Boolean {
            // An unknown name starts a background load for next time and returns false, so callers
            // can fall back to MediaPlayer.
            val allAll = ids[name] ?: run { want(name); return false }   // not loaded yet - request it for next time
            // A clip is played only once it has reported a completed load.
            val all = allAll.filter { ready.contains(it) }
            // Loaded ids that have not reported ready count as missing.
            if (all.isEmpty()) { want(name); return false }
            // With several variants, avoid repeating the one picked last for this name.
            val set = if (all.size > 1) all.filter { it != last[name] } else all
            val sid = set[Random.nextInt(set.size)]
            last[name] = sid
            // Falls back to 1500 ms when the clip's duration is unknown.
            lastMs = durs[sid] ?: 1500L
            val now = android.os.SystemClock.uptimeMillis()
            // Read before sp.play overwrites them, so the cut acts on the previous effect.
            val prevStream = fxStream; val pvol = fxVol   // refs BEFORE play()
            // A new non-game effect fades out the previous effect when mustCut says so; game sounds never cut here.
            if (!LtFair.isGameSound(name) && prevStream != 0 && mustCut(now, fxEnd)) {
                fade(prevStream, pvol); LtFxLog.add("cut previous effect (${fxEnd - now} ms left)")
            }
            // Arguments are left and right volume, priority 1, no loop and normal rate. A result
            // of 0 means it did not start.
            lastStream = sp.play(sid, vol, vol, 1, 0, 1f).also { LtFxLog.add("play $name -> SoundPool stream=$it") }
            // The family counts as played only once a stream has actually started.
            if (lastStream != 0) markPlayed(name)   // only effects that actually started count
            // Only non-game effects become the fade candidate for the next effect.
            if (!LtFair.isGameSound(name) && lastStream != 0) { fxStream = lastStream; fxVol = vol; fxEnd = now + lastMs }
            return lastStream != 0
        }

        // ~120 ms fade-out: two volume steps, then stop.
        private fun fade(stream: Int, vol: Float) {
            // Steps at 40 and 80 ms, then a stop at 120 ms. Example: from 0.8 the volume goes to
            // 0.533, then 0.267, then stops.
            val step = 40L
            for (i in 1..3) h.postDelayed({ try { if (i < 3) sp.setVolume(stream, vol * (3 - i) / 3f, vol * (3 - i) / 3f) else sp.stop(stream) } catch (e: Exception) {} }, i * step)
        }

        /**
         * Sets released before freeing SoundPool, so loops that check the flag stop; release
         * errors are swallowed.
         */
        fun release() { released = true; try { sp.release() } catch (e: Exception) {} }
    }

    /**
     * Results of slot(): NOW plays at once, QUEUE defers the play to the next 600 ms slot, and
     * DROP skips it.
     */
    enum class Slot { NOW, QUEUE, DROP }

}

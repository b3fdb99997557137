package com.privarix.app.lightning

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

/**
 * Story sound effects: the alias table, the inline cue pattern and the shared playback state.
 */
object LtSfx {

    /**
     * Volatile so a pool set or cleared on one thread is seen by reads on another. poolRelease is
     * what releases it and sets it back to null.
     */
    @Volatile
    private var keptPool: Pool? = null

    /**
     * Snapshot of the USES keys taken once when this object initializes. toList copies them, so
     * keys added to USES later show up here only if this var is reassigned.
     */
    private var EFFECTS: List<String> = USES.keys.toList()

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
    private val CLOCKS = setOf(
        "tick", "clock_ticking_fast", "metronome", "clock_tick_old", "thinking_music",
        "countdown_beep", "countdown_voice", "timer_end", "heartbeat_fast"
    )

    /**
     * One instance held by the object, so every caller of LtSfx shares the same queue.
     */
    private val liveQueue = LiveQueue()

    /**
     * ArrayList is unsynchronized, so access from more than one thread needs outside locking. This
     * differs from famAt and DUR_MEMO, which are concurrent maps.
     */
    private val queued = ArrayList<String>()

    /**
     * Starts as an empty string. Volatile so the latest assignment is visible across threads,
     * though a read followed by a write is not atomic.
     */
    @Volatile
    private var lastDrop = ""

    /**
     * ConcurrentHashMap so threads can read and write without a shared lock. It rejects null keys
     * and values, so a missing entry is shown by absence.
     */
    private val famAt = ConcurrentHashMap<String, Long>()

    /**
     * Lazy, so the Handler is only built on first use, not when the object loads. Bound to the
     * main Looper, so anything posted through it runs on the main thread whatever thread posts it.
     * The default lazy mode is synchronized, so only one Handler is ever made.
     */
    private val poolHandler by lazy { Handler(Looper.getMainLooper()) }

    // Releases the kept pool and forgets it.
    private val poolRelease = Runnable {
        // The safe call makes this do nothing when no pool is kept, so running the Runnable again
        // after a clear has no effect.
        keptPool?.release()
        // Clearing the field after release means later reads find no pool rather than one that was
        // already released.
        keptPool = null
    }

    /**
     * Starts empty. Volatile so a value written on one thread is visible to readers on others,
     * though appending to it by read and reassign is not atomic.
     */
    @Volatile
    private var warmLog = ""

    /**
     * Entries stay until something removes them. ConcurrentHashMap rejects null keys and values,
     * so an unknown duration has to be an absent key, not a stored null.
     */
    private val DUR_MEMO = ConcurrentHashMap<String, Long>()

    /**
     * Names here are written in their canonical form (laugh, tick, applause, win, wrong, correct,
     * drumroll), which is the target side of ALIASES, not the alternate spellings. The order of
     * the list is kept as written.
     */
    private val PRELOAD_FIRST = listOf(
        "laugh", "giggle", "crowd_laugh", "rimshot", "clown_honk",
        "hype", "game_start", "win", "wrong", "correct", "applause", "rps_rock_paper", "tick", "drumroll",
        "boing"
    )

    /**
     * Plain HashMap with no synchronization of its own, so concurrent access needs outside
     * locking. Each key maps to a list of names.
     */
    private val variants = HashMap<String, List<String>>()

    /**
     * Plain HashMap, unsynchronized like variants. It holds one String per key, so a new put for
     * the same key replaces the earlier one.
     */
    private val lastPick = HashMap<String, String>()

}

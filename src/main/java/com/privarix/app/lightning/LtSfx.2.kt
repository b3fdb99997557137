/*
 * Holds the name tables for ambient scenes and sound effects, plus the shared state used when they
 * are queued and played. Alias maps turn alternative English and Arabic words into scene names or
 * effect file names. The results can then be checked against the scene list, the effect list,
 * LOOPS and CLOCKS. TAG splits free text into the word tokens those maps are keyed by:
 * "rain_heavy, sea!" gives "rain_heavy" and "sea", while "Rain-heavy" gives "Rain" and "heavy",
 * because a hyphen splits a token and case is kept. Some of the shared fields are volatile or
 * concurrent maps; the plain collections need callers to coordinate their own access.
 */
package com.privarix.app.lightning

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Regex

/**
 * Because this is a Kotlin object, every field is a single process-wide instance, created when
 * LtSfx is first accessed, so queues, caches and timestamps are shared by all callers.
 */
object LtSfx {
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
     * Starts as the very same list as AMBIENCES; since it is a var, assigning a new list changes
     * the active scenes without altering AMBIENCES.
     */
    private var SCENES: List<String> = AMBIENCES
    /**
     * Maps one word to one target in a single lookup, and some targets are keys themselves:
     * "rainstorm" gives "thunderstorm", and a second lookup of that gives "storm". Some keys, such
     * as jungle, waves, traffic, stream, campfire and thunderstorm, are also scene names in
     * AMBIENCES. For those words, whether the caller checks the direct name or the alias first
     * decides the scene.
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
    private val LOOPS = setOf(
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

    /**
     * Starts with every ambient scene, followed by the loopable and one-shot effect names. Because
     * list concatenation keeps repeats, names found in both parts, such as wind, fire and
     * earthquake, appear twice, so a size or index is not a count of distinct effects.
     */
    private var EFFECTS: List<String> = AMBIENCES + listOf("loop", "tick",
        "drumroll", "wind", "ocean", "fire", "birds", "cricket",
        "footsteps", "heartbeat",
        "typing", "thinking_music", "heartbeat_fast",
        "crowd_murmur", "footsteps_wood", "horse_gallop",
        "footsteps_sand", "footsteps_snow", "footsteps_grass",
        "footsteps_stone", "footsteps_run", "horse_carriage",
        "campfire_crackle", "fire_big", "alarm_siren", "earthquake",
        "clock_tick_old", "rain_window",
        "clock_ticking_fast", "metronome", "keyboard_type",
        "japan_tone_1",
        // country anthems
        "anthem_ae", "anthem_eg", "anthem_iq", "anthem_jo", "anthem_kw", "anthem_qa", "anthem_sa",
        "anthem_ca", "anthem_bb", "anthem_jm", "anthem_us")

    /** Alternative effect names → effect file names. */
    private val ALIASES: Map<String, String> = mapOf(
        "tick" to "tick_fx", "clock" to "tick_fx", "ساعة" to "tick_fx",
        "drum_roll" to "drumroll", "coinflip" to "coin_flip", "coin" to "coin_flip",
        "قلب" to "coin_flip", "icecube" to "ice_cube",
        "squeak" to "\u0635\u0631\u064a\u0631", "zip" to "\u0633\u062d\u0627\u0628",
        "applause" to "cheer", "laughter" to "laugh", "snap" to "snap_finger",
        "knock" to "knock_door", "doorbell" to "door_bell", "bell" to "correct_ding",
        "keyboard" to "typing", "type" to "typing", "writing" to "typing",
        "brain" to "thinking_music", "think" to "thinking_music",
        "ok_tone" to "iraq_tone_1", "thuluth_music" to "oman_music",
        "heartbeat_quick" to "heartbeat_fast",
        "stages" to "olympic_ceremonies", "ceremonies" to "olympic_ceremonies",
        "رياضه" to "olympic_sport",
        // English one-shot → local file
        "helicopter" to "airplane", "cruiseship" to "boat", "tunnel" to "music_box",
        "upsidedown" to "whoosh", "spooky" to "ghost",
        "broken_glass" to "glass_shatter", "skateboard" to "bounce",
        "whale" to "underwater", "rocket" to "start",
        // Clocks/metronomes
        "clock_tick" to "tick_fx", "clock_seconds" to "tick_fx",
        "clock_minutes" to "clock_tick",
        "clock_chime" to "clock_hour_chime", "clock_bell" to "clock_ship",
        "metronome_click" to "metronome",
        "wind_chime" to "guitar_strum",
        "siren" to "ambul_legacy",
        "fork" to "fork_spoon", "spoon" to "fork_spoon",
        "shake" to "liquid_mix", "mix" to "liquid_mix",
        "drop" to "orchestral_hit", "gong_hit" to "gong", "temple_gong" to "gong",
        "temple_bell" to "gong_big",
        "hit_orchestral" to "orchestral_hit",
        "art_sparkle" to "sparkle",
        // Arabic words → effects
        "مسدس" to "gun",
        "سكين" to "knife_slice",
        "ثلاجة" to "freezer",
        "تلفزيون" to "tv_button",
        "سحاب" to "zipper",
        "بوبرز" to "balloons",
        "شوكه" to "fork_spoon",
        "شوكة" to "fork_spoon",
        "هدم" to "demolition",
        "ricochet" to "ricochet",
        "ليزر" to "laser",
        "جو" to "lightning_strike",
        // Legacy tokens
        "sewing_machine" to "sewing_machine_legacy",
        "pour_liquid" to "pour_water",
        "cutting_paper" to "paper_tear",
        "cutting_food" to "kitchen_chop",
        "paper_crackling" to "paper_rustle",
        "lasergun" to "laser",
        "explosion" to "globe_big_1",
        "fire_extinguisher" to "whirring_device",
        "catapult" to "whirring_device",
        "ozone_generator" to "whirring_device",
        "distant_airplane" to "airplane",
        "ambulance" to "ambul_legacy",
        "train_horn" to "engine_sound_legacy",
        "engine_idling" to "engine_sound_legacy",
        "engine_sound" to "engine_sound_legacy",
        "ocean_waves" to "sea",
        "crumple" to "object_drop_bag",
        "metal" to "knife_slice",
        "liquid" to "pour_water",
        "bubble" to "pour_water",
        "butterfly" to "bird_legacy",
        "watch" to "watching",
        "rooster" to "\u0632\u0631\u064a",
        "lamb" to "\u062e\u0631\u0648\u0641",
    )

    /** Word tokens: Latin letters, digits, underscore and Arabic letters. */
    private val TAG = Regex("[A-Za-z0-9_\u0600-\u06FF]+")

    /**
     * Matched by exact string, including the dotted entry. Several ALIASES values land here:
     * clock, clock_tick and clock_seconds resolve to tick_fx, and clock_chime resolves to
     * clock_hour_chime. A membership check made after alias lookup therefore recognises those
     * words. clock_minutes resolves to clock_tick, which is in this set directly and also maps on
     * to tick_fx in a second lookup.
     */
    private val CLOCKS = setOf(
        "tick_fx", "pocket_watch", "clock_tick", "clock_tick_old", "clock_ticking_fast",
        "metronome", "clock_alarm_old", "clock_hour_chime", "watch_alarm_beep",
        "vintage.clock.timer.old.screen.ring", "singlechime", "jbldym", "ajention",
        "examination",
        // Clock families.
        "clock_longcase", "clock_regulator",
        "clock_hammer", "clock_water", "clock_ship", "clock_grandfather",
        "clock_avle",
        "watch_tick", "watch_pendulum", "watch_quartz",
        "picker",
    )

    /**
     * One shared instance for every caller of LtSfx.
     */
    private val liveQueue = LiveQueue()
    /**
     * A plain ArrayList with no locking of its own, so callers on different threads must serialise
     * adds and removes.
     */
    private val queued = ArrayList<String>()

    /**
     * Volatile makes each write visible to other threads at once, but a read followed by a write
     * is not atomic.
     */
    @Volatile
    private var lastDrop: String? = null
    /**
     * Thread-safe for single get and put calls; a check-then-update must use compute or
     * putIfAbsent to stay atomic.
     */
    private val famAt = ConcurrentHashMap<String, Long>()
    /**
     * Built on first use, and the lazy delegate ensures only one instance is ever built. Anything
     * posted to it runs on the main thread.
     */
    private val poolHandler by lazy { Handler(Looper.getMainLooper()) }
    private val poolRelease = Runnable { }

    /**
     * Volatile for the same reason as lastDrop: single reads and writes are seen across threads.
     */
    @Volatile
    private var warmLog: String? = null

    // Remembered effect durations, keyed by effect name.
    private val DUR_MEMO = ConcurrentHashMap<String, Long>()
    private val PRELOAD_FIRST: List<String> = emptyList()
    /**
     * A plain HashMap, like lastPick below, so concurrent access has to be coordinated by the
     * caller.
     */
    private val variants = HashMap<String, List<String>>()
    private val lastPick = HashMap<String, String>()
}

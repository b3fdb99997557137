/*
 * Declares the functions an assistant model may call, as Gson JSON schema objects, and serves them
 * in two request formats. The string constants are the wire names. functions() turns each name
 * into a declaration with a description and parameter schema through the private builder fn, then
 * appends the list from SchedTools. declarations() and declarationsJson hand out one cached array
 * that nests every declaration under a single functionDeclarations object. openAiTools() hands out
 * a second cached array that re-wraps each declaration as a type/function entry. Both caches are
 * built on first access from their own functions() call and reused afterwards.
 */
package com.privarix.app.lightning

import com.privarix.app.sched.SchedTools
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * The assistant's tools. One declaration set drives both Gemini (functionDeclarations)
 * and OpenAI-compatible providers (translated into a `tools` array).
 */
object LtTools {

    /**
     * Each value is the exact function name put in the declarations and the name the model sends
     * back in a call. Changing a string changes the wire name, while the Kotlin name only matters
     * in code. The declarations below use these constants, so the name and its schema stay in
     * step.
     */
    const val OPEN_APP = "open_app"
    /**
     * Listed in SENSITIVE. Its declaration tells the model the user is asked to confirm first.
     */
    const val CALL = "call_contact"
    const val SMS = "send_sms"
    const val WIFI = "set_wifi"
    const val BT = "set_bluetooth"
    const val DATA = "set_mobile_data"
    const val HOTSPOT = "set_hotspot"
    const val AIRPLANE = "set_airplane"
    const val LOCATION = "set_location"
    const val NFC = "set_nfc"
    const val DND = "set_do_not_disturb"
    const val READER = "set_screen_reader"
    /**
     * Its optional component parameter is described as coming from list_a11y_services output, so
     * the model can name one exact service when several share a label.
     */
    const val A11Y_SERVICE = "set_a11y_service"
    /**
     * Declared with no props, so its declaration carries no parameters key.
     */
    const val LIST_A11Y = "list_a11y_services"
    const val UNINSTALL = "uninstall_app"
    const val A11Y_FEATURE = "set_a11y_feature"
    const val RINGER = "set_ringer"
    /**
     * None of its three parameters is required, and change has no enum here, unlike in set_volume.
     * The model may send level, change, auto or none of them.
     */
    const val BRIGHTNESS = "set_brightness"
    const val VOLUME = "set_volume"
    /**
     * state has an enum but is not required, so a call may omit it.
     */
    const val FLASH = "toggle_flashlight"
    const val SCREENSHOT = "take_screenshot"
    const val LOCK = "lock_screen"
    /**
     * times is optional, and its 1 to 5 range appears only in the description text, not as a
     * schema bound.
     */
    const val GO_BACK = "go_back"
    const val GO_HOME = "go_home"
    const val RECENTS = "recent_apps"
    const val GLOBAL = "global_action"
    const val ANSWER_CALL = "answer_call"
    const val REJECT_CALL = "reject_call"
    /**
     * Its state parameter has no enum and names uppercase ON or OFF only in the description,
     * unlike the lowercase on/off/toggle enums of the other switch tools.
     */
    const val SPEAKER = "set_speakerphone"
    /**
     * Both provider and model are optional, and only provider is restricted to an enum.
     */
    const val SET_MODEL = "set_model"
    const val LIST_MODELS = "list_models"
    const val SET_EDITION = "set_edition"
    /**
     * Only setting has an enum. value is a free string even for the numeric speech_rate, so the
     * text it carries must be parsed wherever the call is handled.
     */
    const val SET_SETTING = "set_assistant_setting"
    const val LIST_SETTINGS = "get_assistant_settings"
    const val SET_VOICE = "set_voice"
    const val LIST_VOICES = "list_voices"
    const val PREVIEW_VOICE = "preview_voice"
    const val MEDIA = "media_control"
    const val SFX = "play_sound_effect"
    const val YOUTUBE = "play_youtube_video"
    const val WEB_SEARCH = "web_search"

    /**
     * Screen-interaction tools. Their descriptions tell the model to use list_screen_elements and
     * list_apps for exact names when a first ui_tap or open_app attempt misses.
     */
    const val UI_TAP = "ui_tap"
    const val UI_TYPE = "ui_type"
    const val UI_SCROLL = "ui_scroll"
    const val LIST_UI = "list_screen_elements"
    const val LIST_APPS = "list_apps"

    /**
     * Read-only queries plus run_rule. read_notifications takes an optional limit whose 1 to 5
     * range and default of 3 are stated only in its description.
     */
    const val RUN_RULE = "run_rule"
    const val LIST_RULES = "list_rules"
    const val NOTIFS = "read_notifications"
    const val TIME = "get_time_date"
    const val BATTERY = "get_battery"

    const val CANCEL = "cancel"
    const val NAMED = "named"
    const val HELP = "help"

    /**
     * Holds the three tools whose descriptions tell the model the app asks the user to confirm
     * first: call_contact, send_sms and uninstall_app. Membership is by wire-name string.
     */
    val SENSITIVE = setOf(LtTools.CALL, LtTools.SMS, LtTools.UNINSTALL)

    /**
     * Feature ids for set_a11y_feature. The list is passed as that parameter's enum, so an id
     * added here is offered to the model at once. Its meaning must still be added to the feature
     * description text, which is written separately.
     */
    val FEATURES = listOf(
        "invert", "magnify", "contrast",
        "mono", "daltonizer", "extra_dim", "captions", "animations", "bold",
        "dark_mode", "battery_saver", "auto_rotate",
    )

    /**
     * Builds one declaration object: name, description and, only when props is non-empty, an
     * object-type parameters schema. Each props entry maps a parameter name to a pair of JSON type
     * and description. An enums entry is attached only to a property of the same name, so an enums
     * key with no matching prop is dropped. Required names are copied as given and are not checked
     * against props.
     */
    private fun fn(
        name: String,
        desc: String,
        props: Map<String, Pair<String, String>> = emptyMap(), // name -> (type, desc)
        required: List<String> = emptyList(),
        enums: Map<String, List<String>> = emptyMap(),
    ): JsonObject = JsonObject().apply {
        // name and description are always set here, which openAiTools0 relies on when it reads
        // both back with asString.
        addProperty("name", name)
        addProperty("description", desc)
        // A tool with no props gets no parameters key at all. For example, take_screenshot yields
        // only name and description, and any required or enums passed with empty props are
        // ignored.
        if (props.isNotEmpty()) {
            add("parameters", JsonObject().apply {
                addProperty("type", "object")
                add("properties", JsonObject().apply {
                    // mapOf keeps insertion order, so properties appear in the schema in the order
                    // they are written in each call.
                    props.forEach { (k, td) ->
                        add(k, JsonObject().apply {
                            addProperty("type", td.first)
                            addProperty("description", td.second)
                            // For example, state with enum on, off, toggle becomes {type: string,
                            // description: on, off or toggle, enum: [on, off, toggle]}. A property
                            // with no enums entry gets no enum key.
                            enums[k]?.let { add("enum", JsonArray().apply { it.forEach { e -> add(e) } }) }
                        })
                    }
                })
                // An empty required list omits the key, which leaves every property optional, as
                // in set_brightness.
                if (required.isNotEmpty()) {
                    add("required", JsonArray().apply { required.forEach { add(it) } })
                }
            })
        }
    }

    /**
     * Builds a new list of new JsonObjects on each call, so no two calls share objects. DECL and
     * OAI each call it once. Tracing WIFI gives {name: set_wifi, description: Turn Wi-Fi on or
     * off., parameters: {type: object, properties: {state: {type: string, description: on, off or
     * toggle, enum: [on, off, toggle]}}, required: [state]}}. The timer, game, sound and quiz
     * tools use literal names with no constant in this object. The ambience and effect enums are
     * read from LtSfx each time the list is built, and the SchedTools declarations come last.
     */
    fun functions(): List<JsonObject> = listOf(
        fn(
            OPEN_APP, "Open an installed app on the phone.",
            props = mapOf("app_name" to ("string" to "App name as shown on Android, in Latin letters when the app has a Latin name (e.g. WhatsApp, YouTube, Settings, Camera).")),
            required = listOf("app_name"),
        ),
        fn(
            CALL, "Phone call to a contact name or a phone number. The app asks the user to confirm first.",
            props = mapOf("contact" to ("string" to "Contact name exactly as the user said it, or a phone number.")),
            required = listOf("contact"),
        ),
        fn(
            SMS, "Send an SMS text message. The app asks the user to confirm first.",
            props = mapOf(
                "contact" to ("string" to "Contact name or phone number."),
                "message" to ("string" to "Message text in the user's language."),
            ),
            required = listOf("contact", "message"),
        ),
        fn(
            WIFI, "Turn Wi-Fi on or off.",
            props = mapOf("state" to ("string" to "on, off or toggle")),
            required = listOf("state"), enums = mapOf("state" to listOf("on", "off", "toggle")),
        ),
        fn(
            BT, "Turn Bluetooth on or off.",
            props = mapOf("state" to ("string" to "on, off or toggle")),
            required = listOf("state"), enums = mapOf("state" to listOf("on", "off", "toggle")),
        ),
        fn(
            DATA, "Turn mobile data on or off.",
            props = mapOf("state" to ("string" to "on, off or toggle")),
            required = listOf("state"), enums = mapOf("state" to listOf("on", "off", "toggle")),
        ),
        fn(
            HOTSPOT, "Turn the Wi-Fi hotspot on or off.",
            props = mapOf("state" to ("string" to "on, off or toggle")),
            required = listOf("state"), enums = mapOf("state" to listOf("on", "off", "toggle")),
        ),
        fn(
            AIRPLANE, "Turn airplane mode on or off.",
            props = mapOf("state" to ("string" to "on, off or toggle")),
            required = listOf("state"), enums = mapOf("state" to listOf("on", "off", "toggle")),
        ),
        fn(
            LOCATION, "Turn location (GPS) on or off.",
            props = mapOf("state" to ("string" to "on, off or toggle")),
            required = listOf("state"), enums = mapOf("state" to listOf("on", "off", "toggle")),
        ),
        fn(
            NFC, "Turn NFC on or off.",
            props = mapOf("state" to ("string" to "on, off or toggle")),
            required = listOf("state"), enums = mapOf("state" to listOf("on", "off", "toggle")),
        ),
        fn(
            DND, "Turn Do Not Disturb on or off.",
            props = mapOf("state" to ("string" to "on, off or toggle")),
            required = listOf("state"), enums = mapOf("state" to listOf("on", "off", "toggle")),
        ),
        fn(
            READER, "Turn a screen reader on or off: talkback = Google TalkBack, fmsr = Future Magic Screen Reader, reader = whichever screen reader the user uses.",
            props = mapOf(
                "reader" to ("string" to "talkback, fmsr or reader"),
                "state" to ("string" to "on, off or toggle"),
            ),
            required = listOf("reader", "state"),
            enums = mapOf(
                "reader" to listOf("talkback", "fmsr", "reader"),
                "state" to listOf("on", "off", "toggle"),
            ),
        ),
        fn(
            A11Y_SERVICE,
            "Turn any installed accessibility service or third-party screen reader on or off by its name (e.g. Select to Speak, Voice Access, " +
                "Commenter, Jieshuo Max, Jieshuo Lite, Prudence). Keep edition words such as Max or Lite. If the result says several match, ask the user which one.",
            props = mapOf(
                "name" to ("string" to "Service or app name as the user said it, including Max / Lite and words like screen reader or assistant."),
                "state" to ("string" to "on, off or toggle"),
                "kind" to ("string" to "screen_reader when the user said screen reader (in any language), assistant when they said assistant, else any"),
                "component" to ("string" to "Exact component from list_a11y_services or from an earlier result, when you know which service it is"),
            ),
            required = listOf("name", "state"),
            enums = mapOf("state" to listOf("on", "off", "toggle"), "kind" to listOf("screen_reader", "assistant", "any")),
        ),
        fn(
            LIST_A11Y,
            "List the installed accessibility services: full label, app, component, screenReader (true for screen readers) and on. " +
                "Use it when two services of one app could match, then call set_a11y_service with the exact component.",
        ),
        fn(
            UNINSTALL,
            "Uninstall (delete) an app from the phone. The app always asks the user to confirm with OK or Cancel first and refuses system apps. " +
                "If the result says several match, ask the user which one.",
            props = mapOf("app_name" to ("string" to "App name as the user said it, including edition words such as Max or Lite.")),
            required = listOf("app_name"),
        ),
        fn(
            A11Y_FEATURE, "Turn a system accessibility or display feature on or off.",
            props = mapOf(
                "feature" to ("string" to "invert = color inversion, magnify = magnification, contrast = high-contrast text, mono = mono audio, daltonizer = color correction, extra_dim, captions, animations, bold = bold text, dark_mode, battery_saver, auto_rotate"),
                "state" to ("string" to "on, off or toggle"),
            ),
            required = listOf("feature", "state"),
            enums = mapOf("feature" to FEATURES, "state" to listOf("on", "off", "toggle")),
        ),
        fn(
            RINGER, "Set the ringer mode.",
            props = mapOf("mode" to ("string" to "SILENT, VIBRATE or NORMAL")),
            required = listOf("mode"),
            enums = mapOf("mode" to listOf("SILENT", "VIBRATE", "NORMAL")),
        ),
        fn(
            BRIGHTNESS, "Set screen brightness.",
            props = mapOf(
                "level" to ("integer" to "0 to 100 percent"),
                "change" to ("string" to "up or down, when no level is given"),
                "auto" to ("boolean" to "true for automatic brightness, false to turn automatic off"),
            ),
        ),
        fn(
            VOLUME, "Set or change a volume level.",
            props = mapOf(
                "stream" to ("string" to "media, ring, alarm, notification or call"),
                "level" to ("integer" to "0 to 100 percent"),
                "change" to ("string" to "up or down, when no level is given"),
            ),
            required = listOf("stream"),
            enums = mapOf("stream" to listOf("media", "ring", "alarm", "notification", "call"), "change" to listOf("up", "down")),
        ),
        fn(
            FLASH, "Turn the flashlight (torch) on, off or toggle it.",
            props = mapOf("state" to ("string" to "on, off or toggle")),
            enums = mapOf("state" to listOf("on", "off", "toggle")),
        ),
        fn(SCREENSHOT, "Take a screenshot."),
        fn(LOCK, "Lock the phone (screen off)."),
        fn(
            GO_BACK, "Press the system Back button (go back one screen), times 1 to 5. " +
                "Call it immediately, without asking, when the user says go back / back / return, or twice / three times.",
            props = mapOf("times" to ("integer" to "how many times, 1 to 5 (default 1)")),
        ),
        fn(
            LIST_UI, "List the buttons, items and fields on the current screen (all windows, also items further down lists), with their exact names. " +
                "Use it when ui_tap / tap_element did not find something, then tap with an exact name.",
            props = mapOf("filter" to ("string" to "optional: only names similar to this")),
        ),
        fn(GO_HOME, "Go to the home screen (system Home button)."),
        fn(RECENTS, "Show the recent apps screen (system Overview / Recents button)."),
        fn(
            GLOBAL, "System navigation.",
            props = mapOf("action" to ("string" to "BACK, HOME, RECENTS, NOTIFICATIONS, QUICK_SETTINGS or POWER_DIALOG")),
            required = listOf("action"),
            enums = mapOf("action" to listOf("BACK", "HOME", "RECENTS", "NOTIFICATIONS", "QUICK_SETTINGS", "POWER_DIALOG")),
        ),
        fn(
            UI_TAP, "Tap (or long-press) a button or item on the current screen, found by its visible text or label. " +
                "Call open_app first when the user names an app; this waits for the screen to load. Pass the name as the user said it " +
                "(English words written in Arabic letters are fine). If it fails, the result lists the elements on screen: retry once with " +
                "the closest exact name, or ask the user when it says which of two.",
            props = mapOf(
                "text" to ("string" to "Visible text or label of the element, as the user said it."),
                "long" to ("boolean" to "true for a long press"),
            ),
            required = listOf("text"),
        ),
        fn(
            UI_TYPE, "Type text into the focused text field.",
            props = mapOf("text" to ("string" to "What to type.")),
            required = listOf("text"),
        ),
        fn(
            UI_SCROLL, "Scroll the current screen.",
            props = mapOf("direction" to ("string" to "forward (down) or back (up)")),
            required = listOf("direction"),
            enums = mapOf("direction" to listOf("forward", "back")),
        ),
        fn(
            RUN_RULE, "Run one of the user's Future magic Droid automation rules by its name.",
            props = mapOf("rule_name" to ("string" to "Rule name as the user said it.")),
            required = listOf("rule_name"),
        ),
        fn(LIST_RULES, "List the names of the user's automation rules."),
        fn(
            NOTIFS, "Read the latest notifications on the phone.",
            props = mapOf("limit" to ("integer" to "How many, 1 to 5 (default 3)")),
        ),
        fn(TIME, "Get the current local time, date and day of the week on the phone."),
        fn(BATTERY, "Get the battery level and whether the phone is charging."),
        fn(
            YOUTUBE, "Play a YouTube video: searches YouTube for the title (and channel) and starts the first video result. No key needed.",
            props = mapOf(
                "title" to ("string" to "Video title or topic, as the user said it."),
                "channel" to ("string" to "Channel name, only if the user named one."),
            ),
            required = listOf("title"),
        ),
        fn(
            LIST_VOICES, "List this assistant's voices. With engine (gemini, cartesia, " +
                "eleven, phone, espeak, sherpa): that engine's voices, numbered, so the user can pick one by name or number with set_voice. " +
                "Without engine: every engine with a short sample of each. Use for 'what voices do you have' / 'list all Gemini voices'.",
            props = mapOf("engine" to ("string" to "Optional engine id.")),
        ),
        fn(
            PREVIEW_VOICE, "Play a short sample of one voice without changing the current voice.",
            props = mapOf("name" to ("string" to "Voice or engine name as the user said it, e.g. Kareem, Kore, Raed, Cartesia, ElevenLabs, Gemini, phone voice, eSpeak.")),
            required = listOf("name"),
        ),
        fn(
            SET_VOICE, "Change this assistant's own speaking voice. Refuses (and says so) when the engine needs a key that is missing.",
            props = mapOf("name" to ("string" to "Voice or engine name as the user said it.")),
            required = listOf("name"),
        ),
        fn(
            LIST_MODELS, "List the chat models of a provider and the one in use.",
            props = mapOf("provider" to ("string" to "gemini, openai or groq; empty = current")),
            enums = mapOf("provider" to listOf("gemini", "openai", "groq")),
        ),
        fn(
            SET_MODEL, "Switch this assistant's chat provider and/or model. Refuses when the provider has no key.",
            props = mapOf(
                "provider" to ("string" to "gemini, openai or groq"),
                "model" to ("string" to "Model id or part of it, if the user named one."),
            ),
            enums = mapOf("provider" to listOf("gemini", "openai", "groq")),
        ),
        fn(
            SET_EDITION, "Switch this assistant's edition: local (on-device only), advanced (cloud), hybrid (on-device first, then cloud).",
            props = mapOf("edition" to ("string" to "local, advanced or hybrid")),
            required = listOf("edition"),
            enums = mapOf("edition" to listOf("local", "advanced", "hybrid")),
        ),
        fn(
            SET_SETTING, "Change one of this assistant's settings: speech_rate (faster, slower, normal or a number 0.5-2), " +
                "via_reader (on/off: phone voice speaks through the screen reader), slow_fallback (cartesia, phone or off), " +
                "speech_recognition (phone, auto or groq), sound_effects (on/off: ambient effects like laughter after a joke).",
            props = mapOf(
                "setting" to ("string" to "speech_rate, via_reader, slow_fallback, speech_recognition or sound_effects"),
                "value" to ("string" to "new value"),
            ),
            required = listOf("setting", "value"),
            enums = mapOf("setting" to listOf("speech_rate", "via_reader", "slow_fallback", "speech_recognition", "sound_effects")),
        ),
        fn(
            LIST_SETTINGS,
            "Say the assistant's current edition, voice, provider/model and speak-via-reader setting.",
        ),
        fn(
            LIST_APPS, "List the installed apps and Settings screens (Accessibility, Wi-Fi, Bluetooth, Display, Sound, Battery, Location) " +
                "with the names open_app accepts, Arabic and English. Optional filter returns the closest 25.",
            props = mapOf("filter" to ("string" to "Part of the name, optional.")),
        ),
        fn(ANSWER_CALL, "Answer the phone call that is ringing now."),
        fn(REJECT_CALL, "Reject the ringing phone call, or hang up the current call."),
        fn(
            SPEAKER, "Turn the speakerphone on or off during a call.",
            props = mapOf("state" to ("string" to "ON or OFF")),
            required = listOf("state"),
        ),
        fn(
            WEB_SEARCH,
            "Search the web for current information (news, phone release dates, prices). " +
                "Returns the top results with title, snippet and url; answer from them in one or two sentences.",
            props = mapOf("query" to ("string" to "Search words, in English for product names (e.g. Honor Magic V5 release date).")),
            required = listOf("query"),
        ),
        fn(
            "start_timer",
            "ONLY if the user explicitly asked for a timer with a duration, or " +
                "inside a game the user asked for (never because of praise or chat). Start a real ticking game timer (riddle / quiz / guess / " +
                "any 'you have N seconds' or countdown) - REQUIRED whenever you give the user a time limit; the clock ticks for the " +
                "whole time. Call it right " +
                "after asking the question, then stop talking; the user answers while it ticks. When it runs out you get a " +
                "TIME IS UP app event (say انتهى الوقت) and must reveal the answer then. Call it ONCE per question (a second call " +
                "does not restart it).",
            props = mapOf(
                "seconds" to ("integer" to "Length, default 12 (10-15 for a riddle)"),
                "answer" to ("string" to "The correct answer (kept secret, reminded at timeout)"),
            ),
        ),
        fn(
            "stop_timer",
            "Stop the game timer: result=correct when the user answered right (plays the correct sound), cancel otherwise.",
            props = mapOf("result" to ("string" to "correct or cancel")),
            required = listOf("result"), enums = mapOf("result" to listOf("correct", "cancel")),
        ),
        fn(
            "game_score",
            "Only during a game the user asked for. Keep the game score: action=add (player user or assistant, points default 1), " +
                "reset (new game) or get. Returns the score.",
            props = mapOf(
                "action" to ("string" to "add, reset or get"),
                "player" to ("string" to "user or assistant"),
                "points" to ("integer" to "points to add, default 1"),
                "game" to ("string" to "game name, e.g. riddles, rps, quiz"),
            ),
            required = listOf("action"), enums = mapOf("action" to listOf("add", "reset", "get"), "player" to listOf("user", "assistant")),
        ),
        fn(
            "set_ambience",
            "Only in a story or game the user asked for, or when the user asks for a sound. " +
                "Play a quiet background ambience loop under your voice (stories, games, relaxing) or turn it off.",
            props = mapOf("scene" to ("string" to "One of: " + LtSfx.SCENES.joinToString(", ") + ", or off")),
            required = listOf("scene"), enums = mapOf("scene" to (LtSfx.SCENES + "off")),
        ),
        fn(
            "rps_reveal",
            "Rock-paper-scissors (only in a game the user asked for): call when the user said his hand. " +
                "The APP reveals its own hand, locked before he chose, decides the result, plays the sound and keeps score. Never pick a hand yourself.",
            props = mapOf("user_hand" to ("string" to "the user's words for his hand (rock, paper or scissors; Arabic is fine)")),
            required = listOf("user_hand"),
        ),
        fn(
            "rps_start",
            "Rock-paper-scissors: start a round. The app secretly locks its hand now " +
                "(before the user chooses). Then say اخترت، دورك and wait.",
        ),
        fn(
            "number_start",
            "Guess the number: the app locks a secret number in [min, max] (default 1-100). You never know it.",
            props = mapOf(
                "min" to ("integer" to "lowest, default 1"), "max" to ("integer" to "highest, default 100"),
            ),
        ),
        fn(
            "number_guess",
            "Guess the number: check the user's guess against the app's secret; returns higher / lower / correct and plays the sound.",
            props = mapOf("guess" to ("integer" to "the user's number")),
            required = listOf("guess"),
        ),
        fn(
            "real_sounds",
            "When the user asks how something SOUNDS (a planet, the Sun, a storm, Mars, a whale, an earthquake, \"أغرب أصوات الفضاء\"" +
                "...): find REAL recordings (spacecraft, instruments, field recordings - never synthesized). Returns the list with what each " +
                "one is. If none exists, say so honestly. Also curated tracks (مسارات): pass e.g. \"مسار المريخ\" to play a whole track in order, " +
                "or \"المسارات\" to list them. His words may be misheard: \"شخصية X\" or \"شغل صوت X\" both mean play the sound of X; \"المطاردي\" = عطارد (Mercury). " +
                "When he asks to hear a sound, call this at once.",
            props = mapOf(
                "query" to ("string" to "what he wants to hear, in his words"),
                "count" to ("integer" to "how many sounds he asked for, default 1"),
            ),
            required = listOf("query"),
        ),
        fn(
            "real_sound_play",
            "Play real recording number n from real_sounds, after your words. Say first which one it is and why it sounds like " +
                "that, call this LAST, then stop talking; you are told when it ended.",
            props = mapOf("n" to ("integer" to "1-based number in the list")),
            required = listOf("n"),
        ),
        fn(
            "stop_sound",
            "Stop every sound of yours that is playing now (a real recording from real_sounds, an effect, an ambience). " +
                "Call it at once when the user says وقف الصوت, طفي الصوت, بس, stop the sound; then say one very short word.",
        ),
        fn(
            "quiz_question",
            "Trivia, quiz or riddle in a game the user asked for: give the question AND its answer BEFORE asking. " +
                "The app stores the answer, starts the ticking clock and judges his reply in code; you then get an APP VERDICT. " +
                "Never judge his answer yourself against a different answer.",
            props = mapOf(
                "question" to ("string" to "the question / riddle you will ask"),
                "answer" to ("string" to "the correct short answer"),
                "synonyms" to ("string" to "other accepted answers, comma separated (Arabic and English spellings)"),
                "seconds" to ("integer" to "time limit, default 15"),
            ),
            required = listOf("question", "answer"),
        ),
        fn(
            "game_start",
            "Only when a game the user asked for begins: plays a short energetic start jingle.",
        ),
        fn(
            "answer_result",
            "Only in a game the user asked for: you judged the user's answer to a quiz / riddle question; the app plays the correct or wrong sound.",
            props = mapOf("result" to ("string" to "correct or wrong")),
            required = listOf("result"), enums = mapOf("result" to listOf("correct", "wrong")),
        ),
        fn(
            MEDIA, "Control the media playing in any app (YouTube, music, podcasts): play/pause, play, pause, next, previous, forward 10 s, back 10 s.",
            props = mapOf("command" to ("string" to "toggle, play, pause, next, previous, forward or back")),
            required = listOf("command"),
            enums = mapOf("command" to listOf("toggle", "play", "pause", "next", "previous", "forward", "back")),
        ),
        fn(
            SFX,
            "Only in a story or game the user asked for, or when the user asks for a sound; never on plain chat or praise. Play a short realistic sound effect exactly at this moment of your reply - before you speak (suspense before a riddle), between sentences (right after a punchline) or at the end. See the effects list in your instructions. Do not mention it.",
            props = mapOf(
                "effect" to ("string" to "Effect id: " + LtSfx.EFFECTS.joinToString(", ")),
                "seconds" to ("integer" to "Length in seconds for looping effects (" +
                    LtSfx.LOOPS.joinToString(", ") + "); for tick: exactly the countdown you announced"),
            ),
            required = listOf("effect"),
            enums = mapOf("effect" to LtSfx.EFFECTS),
        ),
    ) + SchedTools.functions()

    /**
     * A one-element array whose single object lists every function under functionDeclarations.
     * Kotlin's default lazy builds it once under a lock on first access. Later accesses return
     * that same instance, so the declarations are fixed at first use.
     */
    private val DECL: JsonArray by lazy {
        // functions() is called here exactly once, and every declaration is added to the inner
        // array in list order.
        JsonArray().apply { add(JsonObject().apply { add("functionDeclarations", JsonArray().apply { functions().forEach { add(it) } }) }) }
    }

    /**
     * Returns the shared cached instance, not a copy. Gson arrays are mutable, so a caller that
     * edits it changes what every later caller receives.
     */
    fun declarations(): JsonArray = DECL

    /**
     * Serialized once from DECL, building DECL first if needed. The string keeps the text of the
     * array as it stood at that moment, even if the DECL instance is edited later.
     */
    val declarationsJson: String by lazy { DECL.toString() }

    /** OpenAI-compatible `tools` array. */
    fun openAiTools(): JsonArray = OAI

    /**
     * Cached like DECL but built from its own functions() call, so its parameter objects are
     * separate instances from those inside DECL.
     */
    private val OAI: JsonArray by lazy { openAiTools0() }

    /**
     * Wraps each declaration as {type: function, function: {name, description, parameters}} for
     * OpenAI-compatible providers. Functions keep the order functions() gives them.
     */
    private fun openAiTools0(): JsonArray {
        val out = JsonArray()
        for (f in functions()) out.add(JsonObject().apply {
            addProperty("type", "function")
            add("function", JsonObject().apply {
                // fn always sets name and description, so these lookups never meet a missing
                // member.
                addProperty("name", f["name"].asString)
                addProperty("description", f["description"].asString)
                // The declaration's parameters object is reused, not copied, and it comes only
                // from this function's own functions() call. When fn omitted it, Gson's
                // getAsJsonObject returns null and an empty object schema takes its place. For
                // example, go_home gets {type: object, properties: {}}, so every entry carries a
                // parameters schema.
                add("parameters", f.getAsJsonObject("parameters") ?: JsonObject().apply {
                    addProperty("type", "object")
                    add("properties", JsonObject())
                })
            })
        })
        // The array holds one entry per function, in the same order as functions().
        return out
    }
}

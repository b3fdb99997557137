package com.privarix.app.lightning

import android.content.Context
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.sched.SchedTools
import com.privarix.app.system.ShizukuShell
import com.privarix.app.util.MediaControl
import com.google.gson.JsonObject
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs one tool call of the model, matched on its exact name. The first matching branch wins, and
 * names listed in SchedTools.NAMES are only reached if no literal branch above matches them.
 */
class LightningTools(val c: Context) {
    @Volatile
    private var self: (suspend (LtCall) -> JsonObject)? = null

    /** Executes one tool call of the model by its name. */
    public suspend fun exec(call: LtCall): JsonObject = when (call.name) {
        "open_app" -> openApp(call.str("app_name"))
        "list_apps" -> listApps(call.str("filter"))
        "answer_call" -> run(GestureAction(type = ActionType.CALL_ANSWER))
        "reject_call" -> run(GestureAction(type = ActionType.CALL_REJECT))
        "set_speakerphone" -> speaker(call.str("state").uppercase() != "OFF")
        "call_contact" -> {
            // Inside this branch c is the resolved contact and shadows the Context property c.
            val c = resolve(call.str("contact"))
            if (c == null) Lt.fail(notFound(call.str("contact")))
            else run(
                GestureAction(type = ActionType.CALL_CONTACT, param = c.number, paramLabel = c.name),
                s(R.string.lt_calling, c.name),
            ) ?: Lt.fail(notFound(call.str("contact")))
        }
        "send_sms" -> {
            // Here too c is the contact, not the Context.
            val c = resolve(call.str("contact"))
            if (c == null) Lt.fail(notFound(call.str("contact")))
            else {
                val body = call.str("message")
                // isBlank catches both an empty message and one of only whitespace, so nothing is
                // sent for either.
                if (body.isBlank()) Lt.fail(s(R.string.lt_sms_empty))
                else run(
                    GestureAction(type = ActionType.SMS_SEND, param = c.number, paramLabel = c.name, smsBody = body),
                    s(R.string.lt_sms_sent, c.name),
                ) ?: Lt.fail(notFound(call.str("contact")))
            }
        }
        "set_wifi" -> sys(ActionType.NET_WIFI, call.str("state"), R.string.lt_n_wifi)
        "set_bluetooth" -> sys(ActionType.SYS_BLUETOOTH, call.str("state"), R.string.lt_n_bt)
        "set_mobile_data" -> sys(ActionType.SYS_MOBILE_DATA, call.str("state"), R.string.lt_n_data)
        "set_hotspot" -> sys(ActionType.SYS_HOTSPOT, call.str("state"), R.string.lt_n_hotspot)
        "set_airplane" -> sys(ActionType.NET_AIRPLANE, call.str("state"), R.string.lt_n_airplane)
        "set_location" -> sys(ActionType.NET_LOCATION, call.str("state"), R.string.lt_n_location)
        "set_nfc" -> sys(ActionType.NET_NFC, call.str("state"), R.string.lt_n_nfc)
        "set_do_not_disturb" -> sys(ActionType.SYS_DND, call.str("state"), R.string.lt_n_dnd)
        "set_screen_reader" -> reader(call.str("reader"), call.str("state"))
        "set_a11y_service" ->
            a11yService(call.str("name"), call.str("state"), call.str("component"), kindArg(call))
        "list_a11y_services" -> Lt.ok(
            s(R.string.lt_a11y_list, services().size), serviceList(services()),
        )
        "uninstall_app" -> uninstall(call)
        "set_a11y_feature" -> feature(call.str("feature"), call.str("state"))
        "named" -> named(call.str("name"), call.str("state"))
        "set_ringer" -> {
            // Matching ignores case, and an unknown or empty mode falls back to NORMAL. For
            // example "vibrate" becomes VIBRATE and "loud" becomes NORMAL.
            val mode = call.str("mode").uppercase().let { if (it in setOf("SILENT", "VIBRATE", "NORMAL")) it else "NORMAL" }
            run(GestureAction(type = ActionType.SOUND_RINGER, param2 = mode),
                s(when (mode) { "SILENT" -> R.string.lt_ringer_silent; "VIBRATE" -> R.string.lt_ringer_vibrate; else -> R.string.lt_ringer_normal }))
        }
        "set_brightness" -> brightness(call)
        "set_volume" -> volume(call)
        "toggle_flashlight" -> flash(call.str("state"))
        // Through Shizuku when it is available, else through the accessibility global action.
        "take_screenshot" ->
            if (ShizukuShell.unavailableReason(c) == null) run(GestureAction(type = ActionType.SYS_SCREENSHOT), s(R.string.lt_screenshot_done))
            else run(GestureAction(type = ActionType.UI_GLOBAL, param2 = "SCREENSHOT"), s(R.string.lt_screenshot_done))
        "lock_screen" ->
            if (ShizukuShell.unavailableReason(c) == null) run(GestureAction(type = ActionType.SYS_LOCK), s(R.string.lt_locked))
            else run(GestureAction(type = ActionType.UI_GLOBAL, param2 = "LOCK_SCREEN"), s(R.string.lt_locked))
        "list_screen_elements" ->
            withContext(Dispatchers.Default) { screenElements() }
        "go_back" -> goBack(((try { call.int("times") } catch (e: Exception) { null }) ?: 1).coerceIn(1, 5))
        "go_home" -> run(GestureAction(type = ActionType.UI_GLOBAL, param2 = "HOME"), s(R.string.lt_done_plain))
        "recent_apps" -> run(GestureAction(type = ActionType.UI_GLOBAL, param2 = "RECENTS"), s(R.string.lt_done_plain))
        "global_action" -> {
            // Unlike set_ringer, an unknown name here fails instead of falling back to a default,
            // so no global action runs for it.
            val act = call.str("action").uppercase().let { if (it in setOf("BACK","HOME","RECENTS","NOTIFICATIONS","QUICK_SETTINGS","POWER_DIALOG")) it else null }
            if (act == null) Lt.fail("unknown action")
            else run(GestureAction(type = ActionType.UI_GLOBAL, param2 = act), s(R.string.lt_done_plain))
        }
        "ui_tap" -> tap(call.str("text"), call.bool("long") == true)
        "ui_type" -> run(
            GestureAction(type = ActionType.UI_INTERACTION, param2 = "TYPE", paramLabel2 = "FOCUS", delayMs = 4000L, smsBody = call.str("text")),
            s(R.string.lt_typed),
        )
        "ui_scroll" -> run(
            GestureAction(type = ActionType.UI_INTERACTION, param2 = if (call.str("direction") == "back") "SCROLL_BACK" else "SCROLL_FWD", paramLabel2 = "FOCUS", delayMs = 2000L),
            s(R.string.lt_done_plain),
        )
        "run_rule" -> runRule(call.str("rule_name"))
        "list_rules" -> listRules()
        "read_notifications" -> notifications((call.int("limit") ?: 3).coerceIn(1, 5))
        "get_time_date" -> {
            val tz = TimeZone.getDefault()
            // The time and date answers use the device's default locale. Any other value of "what"
            // gives a full date, a short time and the zone id, for example "(Europe/Berlin)".
            val spoken = when (call.str("what")) {
                "time" -> s(R.string.lt_time_is, DateFormat.getTimeInstance(DateFormat.SHORT).format(Date()))
                "date" -> s(R.string.lt_date_is, DateFormat.getDateInstance(DateFormat.FULL).format(Date()))
                else -> "${DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, Locale.getDefault()).format(Date())} (${tz.id})"
            }
            Lt.ok(spoken)
        }
        "get_battery" -> battery()
        "play_sound_effect" -> {
            val want = LtSfx.of(call.str("effect") ?: "")
            // The branches are tried in order. FxSpam.ok is reached only when the user has not
            // allowed effects, the effect is known and the context check has failed.
            when {
                LtUserIntent.fxAllowed() -> sfx(call.str("effect"), call.int("seconds") ?: 0)
                want != null && LtUserIntent.mayPlay(want) -> {
                    // The effect is granted before it plays, both here and in the branch below.
                    LtReact.grant(want)
                    LtFxLog.add("model effect $want: context ok")
                    sfx(call.str("effect"), call.int("seconds") ?: 0)
                }
                // A known effect the model chose on its own plays unless too many came in a row.
                want != null && FxSpam.ok(System.currentTimeMillis()) -> {
                    LtReact.grant(want)
                    LtFxLog.add("model effect $want: played (the model asked for it)")
                    sfx(call.str("effect"), call.int("seconds") ?: 0)
                }
                else -> {
                    // The log separates an effect name that LtSfx does not know from a known one
                    // held back by FxSpam.
                    LtFxLog.add("model effect ${want ?: call.str("effect")}: ${if (want == null) "unknown effect" else "held back (too many effects in a row)"}")
                    // The refusal goes back to the model as a failed result and tells it to answer
                    // without the sound.
                    Lt.fail("REFUSED by the app: sound effects and ambience only in a story or game the user asked for, or when the user asks for a sound. Just reply normally.")
                }
            }
        }
        "start_timer" -> if (!LtUserIntent.timerAllowed())
            // The timer starts only when LtUserIntent allows it, so a timer the model starts on
            // its own is refused.
            Lt.fail("REFUSED by the app: the user did not ask for a timer or a game. Never start a timer on your own; only when the user explicitly asks for a timer with a duration, or during a game the user asked for. Just reply normally.")
        else LtGames.start(call.int("seconds"), call.str("answer"))
        "stop_timer" -> LtGames.stop(call.str("result"))
        "game_score" -> if (!LtUserIntent.gameAllowed())
            // Every game tool checks gameAllowed first, so no game state changes without the
            // user's request.
            Lt.fail("REFUSED by the app: the user did not ask for a game. Only play games when the user explicitly asks. Just reply normally.")
        else LtGames.scoreOp(call.str("action"), call.str("player"), call.int("points"), call.str("game"))
        "set_ambience" -> {
            // Turning the ambience off is always allowed; any other scene needs the user's sound intent.
            if (LtUserIntent.fxAllowed() || LtSfx.scene(call.str("scene") ?: "") == "off") ambience(call.str("scene"))
            else Lt.fail("REFUSED by the app: sound effects and ambience only in a story or game the user asked for, or when the user asks for a sound. Just reply normally.")
        }
        "rps_reveal" -> if (!LtUserIntent.gameAllowed())
            Lt.fail("REFUSED by the app: the user did not ask for a game. Only play games when the user explicitly asks. Just reply normally.")
        else LtFair.rpsReveal(call.str("user_hand")) { sfx(it, 0) }
        "rps_start" -> if (!LtUserIntent.gameAllowed())
            Lt.fail("REFUSED by the app: the user did not ask for a game. Only play games when the user explicitly asks. Just reply normally.")
        else LtFair.rpsStart { sfx(it, 0) }
        "number_start" -> if (!LtUserIntent.gameAllowed())
            Lt.fail("REFUSED by the app: the user did not ask for a game. Only play games when the user explicitly asks. Just reply normally.")
        else LtFair.numberStart(call.int("min"), call.int("max")) { sfx(it, 0) }
        "number_guess" -> if (!LtUserIntent.gameAllowed())
            Lt.fail("REFUSED by the app: the user did not ask for a game. Only play games when the user explicitly asks. Just reply normally.")
        else LtFair.numberGuess(call.int("guess")) { sfx(it, 0) }
        "game_start" -> if (!LtUserIntent.gameAllowed())
            Lt.fail("REFUSED by the app: the user did not ask for a game. Only play games when the user explicitly asks. Just reply normally.")
        else {
            // The start sound is requested before the model is told to begin.
            LtFair.sound("game_start") { sfx(it, 0) }
            Lt.ok("Start sound played. Begin the game.")
        }
        "real_sounds" -> {
            // load runs again before every search, so find always works on what load has just
            // provided.
            LtRealSounds.load(c); LtRealSounds.find(call.str("query"), call.int("count"))
        }
        "real_sound_play" -> LtRealSounds.play(call.int("n"))
        "stop_sound" -> {
            // Only right after the user asked to stop.
            if (LtRealSounds.stopAskedRecently()) {
                // An error from sfxStop is swallowed, so the real sounds are still reported as
                // stopped.
                LtRealSounds.stopAll("stop_sound (he asked)"); try { sfxStop() } catch (e: Exception) {}
                Lt.ok("Every sound is stopped.")
            } else Lt.fail("He did not ask to stop the sound, so it keeps playing. Call stop_sound only right after he says stop.")
        }
        "quiz_question" ->
            LtGameFlow.quiz(call.str("question"), call.str("answer"), call.str("synonyms").split(Regex("[,،;|]")).map { it.trim() }, call.int("seconds"))
        "answer_result" -> if (!LtUserIntent.gameAllowed())
            Lt.fail("REFUSED by the app: the user did not ask for a game. Only play games when the user explicitly asks. Just reply normally.")
        else LtFair.answerResult(call.str("result")) { sfx(it, 0) }
        "web_search" -> webSearch(call.str("query"))
        "media_control" -> {
            // Matching ignores case. "stop" pauses rather than stops, and an unknown or empty
            // command toggles play and pause.
            val cmd = when (call.str("command").lowercase()) {
                "play" -> MediaControl.Cmd.PLAY
                "pause", "stop" -> MediaControl.Cmd.PAUSE
                "next" -> MediaControl.Cmd.NEXT
                "forward" -> MediaControl.Cmd.FWD
                "previous", "prev" -> MediaControl.Cmd.PREV
                "back", "rewind" -> MediaControl.Cmd.BACK
                else -> MediaControl.Cmd.TOGGLE
            }
            // A false result from MediaControl.run is reported as having no media to control.
            if (MediaControl.run(c, cmd)) Lt.ok(MediaControl.label(c, cmd) + " done.")
            else Lt.fail("No media to control.")
        }
        "help" -> Lt.ok(s(R.string.lt_help))
        "cancel" -> Lt.ok(s(R.string.lt_cancelled))
        "play_youtube_video" -> youtube(call.str("title"), call.str("channel"))
        in SchedTools.NAMES -> withContext(Dispatchers.IO) { schedTask(call) }
        else -> self?.invoke(call) ?: Lt.fail("unknown tool")
    }

}

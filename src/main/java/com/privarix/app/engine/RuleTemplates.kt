package com.privarix.app.engine

import android.content.Context
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.RuleOptions
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.util.L10n

/**
 * Pre-built scenarios. A template is a builder so it can localize names/text
 * to the user's language when instantiated. [needsSetup] flags templates that
 * require extra configuration (e.g. granting notification access) before they
 * actually work.
 */
object RuleTemplates {

    /**
     * Stores resource ids rather than resolved strings, so the title and description follow the
     * current language when shown. The rule itself comes from build, which takes a Context so that
     * rule names and spoken or displayed text are localized when the template is turned into a
     * rule. Every template here reuses titleRes as the rule name. needsSetup defaults to false.
     */
    class Template(
        val id: String,
        val titleRes: Int,
        val descRes: Int,
        val needsSetup: Boolean = false,
        val build: (Context) -> RuleJson.RuleData
    )

    /**
     * Each trigger string must match a name accepted by GestureType.fromName, or available()
     * rejects the template. LOGIC_IF/LOGIC_ELSE_IF/LOGIC_END_IF and LOGIC_REPEAT/LOGIC_END_REPEAT
     * are plain marker actions in the flat list, so the body actions must stay between the opening
     * marker and its end marker. For example, in repeat_vibrate the LOGIC_REPEAT value of 5 wraps
     * only SOUND_PLAY and SOUND_VIBRATE, while the SOUND_VOLUME set to 100 sits before the loop.
     * In greeting there is no plain else branch, so an unlock between 12:00 and 17:00, or between
     * 00:00 and 05:00, reaches neither TTS action. The 20 in battery_low and the 100 in
     * battery_full are levels compared through the trigger direction. The two unlock templates share
     * the variable name "unlock_count", and renaming it in only one of them would split the
     * counter from its reset.
     */
    val ALL: List<Template> = listOf(
        Template("silent_face_down", R.string.tpl_silent_face_down, R.string.tpl_silent_face_down_d) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_silent_face_down),
                trigger = "INSTANT_FACE_DOWN",
                actions = listOf(createAction(ActionType.SOUND_RINGER, mode = "VIBRATE")))
        },
        Template("normal_face_up", R.string.tpl_normal_face_up, R.string.tpl_normal_face_up_d) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_normal_face_up),
                trigger = "INSTANT_FACE_UP",
                actions = listOf(createAction(ActionType.SOUND_RINGER, mode = "NORMAL")))
        },
        Template("call_mom", R.string.tpl_call_mom, R.string.tpl_call_mom_d, needsSetup = true) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_call_mom),
                trigger = "POWER_TRIPLE_HOLD",
                actions = listOf(createAction(ActionType.CALL_CONTACT)))
        },
        Template("dnd_night", R.string.tpl_dnd_night, R.string.tpl_dnd_night_d) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_dnd_night),
                trigger = "TIME_DAILY",
                triggerConfig = TriggerConfig(time = "23:00"),
                actions = listOf(createAction(ActionType.SOUND_RINGER, mode = "SILENT")))
        },
        Template("ring_morning", R.string.tpl_ring_morning, R.string.tpl_ring_morning_d) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_ring_morning),
                trigger = "TIME_DAILY",
                triggerConfig = TriggerConfig(time = "07:00"),
                actions = listOf(createAction(ActionType.SOUND_RINGER, mode = "NORMAL")))
        },
        Template("battery_low", R.string.tpl_battery_low, R.string.tpl_battery_low_d) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_battery_low),
                trigger = "SYS_BATTERY_LEVEL",
                triggerConfig = TriggerConfig(
                    level = 20, direction = "BELOW"),
                actions = listOf(
                    createAction(ActionType.SOUND_TTS, param = c.localize(R.string.tpl_battery_low_say)),
                    createAction(ActionType.NOTIF_SHOW, param = c.localize(R.string.tpl_battery_low),
                        extra = c.localize(R.string.tpl_battery_low_say), value = 1)))
        },
        // Aviso cuando el móvil ya completó la carga (usa la condición CHARGING).
        Template("battery_full", R.string.tpl_battery_full, R.string.tpl_battery_full_d) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_battery_full),
                trigger = "SYS_BATTERY_LEVEL",
                triggerConfig = TriggerConfig(
                    level = 100, direction = "ABOVE"),
                actions = listOf(createAction(ActionType.SOUND_TTS,
                    param = c.localize(R.string.tpl_battery_full_say),
                    cond = listOf(DeviceCondition(ConditionType.CHARGING)))))
        },
        Template("say_time", R.string.tpl_say_time, R.string.tpl_say_time_d) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_say_time),
                trigger = "VOLUME_UP_DOUBLE_PRESS",
                actions = listOf(createAction(ActionType.SOUND_TTS, param = c.localize(R.string.tpl_say_time_say))))
        },
        Template("say_battery", R.string.tpl_say_battery, R.string.tpl_say_battery_d) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_say_battery),
                trigger = "VOLUME_DOWN_DOUBLE_PRESS",
                actions = listOf(createAction(ActionType.SOUND_TTS, param = c.localize(R.string.tpl_say_battery_say))))
        },
        // Demo de lógica: distingue mañana (05:00–12:00) de noche (17:00–23:59)
        // al desbloquear. Usa la condición TIME_RANGE + bloque SI/SINO/FIN.
        Template("greeting", R.string.tpl_greeting, R.string.tpl_greeting_d) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_greeting),
                trigger = "SYS_SCREEN_UNLOCKED",
                actions = listOf(
                    createAction(ActionType.LOGIC_IF,
                        cond = listOf(DeviceCondition(
                            ConditionType.TIME_RANGE, param = "05:00-12:00"))),
                    createAction(ActionType.SOUND_TTS, param = c.localize(R.string.tpl_greeting_morning)),
                    createAction(ActionType.LOGIC_ELSE_IF,
                        cond = listOf(DeviceCondition(
                            ConditionType.TIME_RANGE, param = "17:00-23:59"))),
                    createAction(ActionType.SOUND_TTS, param = c.localize(R.string.tpl_greeting_evening)),
                    createAction(ActionType.LOGIC_END_IF)
                ))
        },
        // Demo de persistencia: cuenta desbloqueos y resetea a medianoche.
        Template("unlock_counter", R.string.tpl_unlock_counter, R.string.tpl_unlock_counter_d) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_unlock_counter),
                trigger = "SYS_SCREEN_UNLOCKED",
                actions = listOf(createAction(ActionType.VAR_INC, param = "unlock_count", extra = "1")))
        },
        Template("unlock_reset", R.string.tpl_unlock_reset, R.string.tpl_unlock_reset_d) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_unlock_reset),
                trigger = "TIME_DAILY",
                triggerConfig = TriggerConfig(time = "00:00"),
                actions = listOf(createAction(ActionType.VAR_SET,
                    param = "unlock_count", extra = "0", mode = "NUMBER")))
        },
        // Conector de hardware: ajusta volumen y avisa al conectar auriculares.
        Template("headphones", R.string.tpl_headphones, R.string.tpl_headphones_d) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_headphones),
                trigger = "SYS_HEADPHONES_PLUGGED",
                actions = listOf(
                    createAction(ActionType.SOUND_VOLUME, mode = "MEDIA", value = 40),
                    createAction(ActionType.SOUND_TTS, param = c.localize(R.string.tpl_headphones_say))))
        },
        Template("car_bt", R.string.tpl_car_bt, R.string.tpl_car_bt_d, needsSetup = true) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_car_bt),
                trigger = "SYS_BT_CONNECTED",
                actions = listOf(
                    createAction(ActionType.SOUND_VOLUME, mode = "MEDIA", value = 80),
                    createAction(ActionType.SOUND_TTS, param = c.localize(R.string.tpl_car_bt_say))))
        },
        Template("wifi_lost", R.string.tpl_wifi_lost, R.string.tpl_wifi_lost_d) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_wifi_lost),
                trigger = "SYS_WIFI_DISCONNECTED",
                actions = listOf(
                    createAction(ActionType.SOUND_VIBRATE, param = "200,100,200"),
                    createAction(ActionType.SHOW_TOAST, param = c.localize(R.string.tpl_wifi_lost_say))))
        },
        Template("missed_call", R.string.tpl_missed_call, R.string.tpl_missed_call_d) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_missed_call),
                trigger = "SYS_CALL_MISSED",
                actions = listOf(createAction(ActionType.SOUND_TTS, param = c.localize(R.string.tpl_missed_call_say))))
        },
        // Atajos físicos útiles: linterna (4 toques) y captura (3 veces bajar volumen).
        Template("flash_power4", R.string.tpl_flash_power4, R.string.tpl_flash_power4_d) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_flash_power4),
                trigger = "POWER_QUADRUPLE_PRESS",
                actions = listOf(createAction(ActionType.TOGGLE_FLASHLIGHT)))
        },
        Template("screenshot_vol", R.string.tpl_screenshot, R.string.tpl_screenshot_d) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_screenshot),
                trigger = "VOLUME_DOWN_TRIPLE_PRESS",
                actions = listOf(createAction(ActionType.UI_GLOBAL, mode = "SCREENSHOT")))
        },
        // "Atrás con volúmenes": subir→bajar dispara el gesto global «atrás».
        Template("back_vol", R.string.tpl_back_vol, R.string.tpl_back_vol_d) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_back_vol),
                trigger = "VOLUME_UP_THEN_DOWN",
                actions = listOf(createAction(ActionType.UI_GLOBAL, mode = "BACK")))
        },
        Template("repeat_vibrate", R.string.tpl_find_phone, R.string.tpl_find_phone_d) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_find_phone),
                trigger = "VOLUME_UP_QUINTUPLE_PRESS",
                actions = listOf(
                    createAction(ActionType.SOUND_VOLUME, mode = "RING", value = 100),
                    createAction(ActionType.LOGIC_REPEAT, value = 5),
                    createAction(ActionType.SOUND_PLAY, mode = "ALARM"),
                    createAction(ActionType.SOUND_VIBRATE, param = "500,300,500", delay = 300),
                    createAction(ActionType.LOGIC_END_REPEAT)
                ))
        },
        Template("auto_reply", R.string.tpl_auto_reply, R.string.tpl_auto_reply_d, needsSetup = true) { c ->
            RuleJson.RuleData(name = c.localize(R.string.tpl_auto_reply),
                trigger = "SYS_NOTIFICATION",
                triggerConfig = TriggerConfig(
                    app = "com.whatsapp", appLabel = "WhatsApp"),
                false,
                actions = listOf(createAction(ActionType.NOTIF_REPLY,
                    param = "com.whatsapp", extra = c.localize(R.string.tpl_auto_reply_say))),
                options = RuleOptions(
                    allowAutoReply = false))
        },
        Template("wa_voice", R.string.tpl_wa_voice, R.string.tpl_wa_voice_d, needsSetup = true) { c ->
            // Disparo manual: no depende de un gesto de hardware.
            RuleJson.RuleData(name = c.localize(R.string.tpl_wa_voice),
                trigger = "MANUAL",
                actions = listOf(
                    createAction(ActionType.OPEN_APP, param = "com.whatsapp"),
                    createAction(ActionType.UI_INTERACTION,
                        param = c.localize(R.string.tpl_wa_chat_name),
                        mode = "CLICK", delay = 1000, target = "TEXT", timeout = 5000)
                ))
        }
    )

    /**
     * Unset options stay null, while param defaults to "" and cond defaults to an empty list. The
     * short names cond, delay and timeout map to conditions, delayMs and timeoutMs on GestureAction.
     */
    private fun createAction(type: ActionType, param: String = "", cond: List<DeviceCondition> = emptyList(), delay: Long? = null, mode: String? = null, value: Int? = null, target: String? = null, timeout: Long? = null, extra: String? = null) =
        GestureAction(type = type, param = param, conditions = cond, delayMs = delay, mode = mode, value = value, target = target, timeoutMs = timeout, extra = extra)

    /**
     * All localized template text goes through this one helper, both rule names and the strings
     * the actions speak or show.
     */
    private fun Context.localize(id: Int): String = L10n.str(this, id)

    /**
     * ¿La plantilla es aplicable en este dispositivo/compilación?
     * - Disparador desconocido → no disponible.
     * - Alguna acción con `available == false` → no disponible.
     */
    fun available(c: Context, t: Template): Boolean {
        // Builds the whole rule only to inspect it, so every call performs all the localize
        // lookups that template makes, and the resulting data is then discarded.
        val data = t.build(c)
        // Only the null check matters here. An unknown trigger name makes the template
        // unavailable, and the resolved GestureType is not used.
        GestureType.fromName(data.trigger) ?: return false
        // A single unavailable action type rejects the whole template, and this check includes
        // logic marker actions. An empty action list passes.
        if (data.actions.any { !it.type.available }) return false
        // needsSetup plays no part in this check, so a template that still needs configuration can
        // be reported as available.
        return true
    }
}

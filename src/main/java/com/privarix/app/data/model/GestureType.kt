/*
 * Lists every trigger kind a rule can use, each with a label string resource, a TriggerGroup and,
 * for instant sensor events, a state string resource. The derived flags read either the group or a
 * prefix or suffix of the constant's name, so renaming or regrouping an entry changes how it is
 * classified. fromName turns a stored name back into an entry, and pickerEntries gives the
 * selectable list.
 */
package com.privarix.app.data.model

import com.privarix.app.R

/**
 * group defaults to BUTTONS, so the volume, fingerprint and voice entries, which pass no group,
 * all fall under BUTTONS.
 */
enum class GestureType(
    val labelRes: Int,
    val group: TriggerGroup = TriggerGroup.BUTTONS,
    /** Строковый ресурс состояния для мгновенных событий; 0 — нет состояния. */
    val stateRes: Int = 0
) {

    // ───── Клавиши: кнопка питания ─────
    POWER_DOUBLE_PRESS(R.string.g_power_2, TriggerGroup.POWER),
    POWER_TRIPLE_PRESS(R.string.g_power_3, TriggerGroup.POWER),
    POWER_QUADRUPLE_PRESS(R.string.g_power_4, TriggerGroup.POWER),
    POWER_DOUBLE_HOLD(R.string.g_power_2_hold, TriggerGroup.POWER),
    POWER_TRIPLE_HOLD(R.string.g_power_3_hold, TriggerGroup.POWER),
    POWER_QUADRUPLE_HOLD(R.string.g_power_4_hold, TriggerGroup.POWER),

    // ───── Клавиши: кнопки громкости ─────
    VOLUME_UP_LONG_PRESS(R.string.g_vup_long),
    VOLUME_DOWN_LONG_PRESS(R.string.g_vdown_long),
    VOLUME_UP_DOUBLE_PRESS(R.string.g_vup_2),
    VOLUME_UP_TRIPLE_PRESS(R.string.g_vup_3),
    VOLUME_UP_QUADRUPLE_PRESS(R.string.g_vup_4),
    VOLUME_UP_QUINTUPLE_PRESS(R.string.g_vup_5),
    /**
     * The two-hold and three-hold entries end in _HOLD, so both isHold and the companion's
     * isVolume are true for them.
     */
    VOLUME_UP_DOUBLE_HOLD(R.string.g_vup_2_hold),
    VOLUME_UP_TRIPLE_HOLD(R.string.g_vup_3_hold),
    VOLUME_DOWN_DOUBLE_PRESS(R.string.g_vdown_2),
    VOLUME_DOWN_TRIPLE_PRESS(R.string.g_vdown_3),
    VOLUME_DOWN_QUADRUPLE_PRESS(R.string.g_vdown_4),
    VOLUME_DOWN_QUINTUPLE_PRESS(R.string.g_vdown_5),
    VOLUME_DOWN_DOUBLE_HOLD(R.string.g_vdown_2_hold),
    VOLUME_DOWN_TRIPLE_HOLD(R.string.g_vdown_3_hold),
    /**
     * The up-then-down and down-then-up entries count as volume triggers but not as holds, because
     * neither name ends in _HOLD.
     */
    VOLUME_UP_THEN_DOWN(R.string.g_up_then_down),
    VOLUME_DOWN_THEN_UP(R.string.g_down_then_up),

    // ───── Последовательности ─────
    VOLUME_SEQUENCE(R.string.g_vol_seq, TriggerGroup.SEQUENCES),

    // ───── Клавиши: датчик отпечатка ─────
    FINGERPRINT_PROMPT(R.string.g_fingerprint),

    // ───── Голос ─────
    VOICE_COMMAND(R.string.g_voice),

    // ───── Мгновенные сенсорные события ─────
    INSTANT_UPSIDE_DOWN(R.string.g_inst_upside, TriggerGroup.INSTANT, R.string.p_upside_down),
    /**
     * Only the INSTANT entries pass a third argument, so they are the only ones whose stateRes is
     * non-zero.
     */
    INSTANT_LANDSCAPE_RIGHT(R.string.g_inst_land_right, TriggerGroup.INSTANT, R.string.p_land_right),
    INSTANT_LANDSCAPE_LEFT(R.string.g_inst_land_left, TriggerGroup.INSTANT, R.string.p_land_left),
    INSTANT_PORTRAIT(R.string.g_inst_portrait, TriggerGroup.INSTANT, R.string.p_portrait),
    INSTANT_FACE_UP(R.string.g_inst_face_up, TriggerGroup.INSTANT, R.string.p_face_up),
    INSTANT_FACE_DOWN(R.string.g_inst_face_down, TriggerGroup.INSTANT, R.string.p_face_down),
    /**
     * The three fold entries are the ones isFoldInstant picks out.
     */
    INSTANT_FOLD_OPEN(R.string.g_inst_fold_open, TriggerGroup.INSTANT, R.string.fold_open),
    INSTANT_FOLD_CLOSED(R.string.g_inst_fold_closed, TriggerGroup.INSTANT, R.string.fold_closed),
    INSTANT_FOLD_HALF_OPEN(R.string.g_inst_fold_half, TriggerGroup.INSTANT, R.string.fold_half),

    // ───── Состояния системы ─────
    SYS_BATTERY_LEVEL(R.string.g_battery_level, TriggerGroup.SYSTEM),
    SYS_CHARGING_STARTED(R.string.g_charging_started, TriggerGroup.SYSTEM),
    SYS_CHARGING_STOPPED(R.string.g_charging_stopped, TriggerGroup.SYSTEM),
    SYS_SCREEN_ON(R.string.g_screen_on, TriggerGroup.SYSTEM),
    SYS_SCREEN_OFF(R.string.g_screen_off, TriggerGroup.SYSTEM),
    SYS_SCREEN_UNLOCKED(R.string.g_screen_unlocked, TriggerGroup.SYSTEM),
    SYS_WIFI_CONNECTED(R.string.g_wifi_connected, TriggerGroup.SYSTEM),
    SYS_WIFI_DISCONNECTED(R.string.g_wifi_disconnected, TriggerGroup.SYSTEM),
    SYS_BT_CONNECTED(R.string.g_bt_connected, TriggerGroup.SYSTEM),
    SYS_BT_DISCONNECTED(R.string.g_bt_disconnected, TriggerGroup.SYSTEM),
    SYS_HEADPHONES_PLUGGED(R.string.g_headphones_plugged, TriggerGroup.SYSTEM),
    SYS_HEADPHONES_UNPLUGGED(R.string.g_headphones_unplugged, TriggerGroup.SYSTEM),
    SYS_APP_LAUNCHED(R.string.g_app_launched, TriggerGroup.SYSTEM),
    SYS_APP_CLOSED(R.string.g_app_closed, TriggerGroup.SYSTEM),
    SYS_BOOT(R.string.g_boot, TriggerGroup.SYSTEM),

    // ───── Звонки ─────
    SYS_CALL_INCOMING(R.string.g_call_incoming, TriggerGroup.CALLS),
    SYS_CALL_ENDED(R.string.g_call_ended, TriggerGroup.CALLS),
    /**
     * SYS_NOTIFICATION, listed next, also sits in CALLS, so isSystem is true for it along with the
     * call entries.
     */
    SYS_CALL_MISSED(R.string.g_call_missed, TriggerGroup.CALLS),

    // ───── Уведомления ─────
    SYS_NOTIFICATION(R.string.g_notification, TriggerGroup.CALLS),

    // ───── Время и место ─────
    TIME_DAILY(R.string.g_time_daily, TriggerGroup.TIME_PLACE),
    TIME_INTERVAL(R.string.g_time_interval, TriggerGroup.TIME_PLACE),
    TIME_DATE(R.string.g_time_date, TriggerGroup.TIME_PLACE),
    /**
     * TIME_SUN is the only entry for which experimental is true.
     */
    TIME_SUN(R.string.g_time_sun, TriggerGroup.TIME_PLACE),
    GEOFENCE_ENTER(R.string.g_geo_enter, TriggerGroup.TIME_PLACE),
    GEOFENCE_EXIT(R.string.g_geo_exit, TriggerGroup.TIME_PLACE),

    // ───── Ручные / программные ─────
    MANUAL(R.string.g_manual, TriggerGroup.MANUAL),
    /**
     * AS_APP and both GEOFENCE_ entries make maxOnly true, together with SYS_NOTIFICATION.
     */
    AS_APP(R.string.g_as_app, TriggerGroup.MANUAL);

    val isInstant get() = group == TriggerGroup.INSTANT
    /**
     * All six POWER_ entries also carry the POWER group, so this prefix check and a group check
     * agree for the current entries.
     */
    val isPower get() = name.startsWith("POWER_")

    /** «Удержание» клавиши — любой тип, заканчивающийся на _HOLD (в т.ч. Вверх/Вниз+удержание). */
    val isHold get() = name.endsWith("_HOLD")

    /** Группы «Система», «Звонки» и «Время и место». */
    val isSystem get() = group == TriggerGroup.SYSTEM || group == TriggerGroup.CALLS || group == TriggerGroup.TIME_PLACE
    /**
     * isTime checks the name prefix, so GEOFENCE_ENTER and GEOFENCE_EXIT give false even though
     * they share the TIME_PLACE group, while isSystem is true for all six.
     */
    val isTime get() = name.startsWith("TIME_")
    val isGeofence get() = name.startsWith("GEOFENCE_")

    /**
     * Lists exactly four entries: SYS_NOTIFICATION, GEOFENCE_ENTER, GEOFENCE_EXIT and AS_APP.
     */
    val maxOnly: Boolean get() = this == SYS_NOTIFICATION || isGeofence || this == AS_APP

    /** Экспериментальный триггер. */
    val experimental: Boolean get() = this == TIME_SUN
    val isFoldInstant: Boolean get() = this == INSTANT_FOLD_OPEN || this == INSTANT_FOLD_CLOSED || this == INSTANT_FOLD_HALF_OPEN

    companion object {
        /** Триггер кнопок громкости. */
        fun isVolume(t: GestureType): Boolean = t.name.startsWith("VOLUME_")

        /**
         * Scans the entries in order for an exact, case-sensitive name match. For example,
         * "POWER_DOUBLE_PRESS" finds its entry, while "power_double_press" or an unknown name
         * returns null instead of throwing as valueOf would.
         */
        fun fromName(name: String): GestureType? = entries.firstOrNull { it.name == name }

        /** Список для выбора триггера — без VOLUME_SEQUENCE. */
        val pickerEntries: List<GestureType> get() = entries.filter { it != VOLUME_SEQUENCE }
    }
}

/*
 * Enumerates the condition types that a device condition can carry, each with a numeric code, a
 * label string resource and three flags that default to limited false, needsGravity false and
 * pickable true. Entries run in ascending code order from 0 to 23, so kotlinSide, a plain
 * threshold on code, covers exactly VARIABLE, CHARGING and TIME_RANGE. fromName maps a stored name
 * back to its entry.
 */
package com.privarix.app.data.model

import com.privarix.app.R

/** 可组合的条件类型。 */
enum class ConditionType(
    val code: Int,
    val labelRes: Int,
    val limited: Boolean = false,
    val needsGravity: Boolean = false,
    val pickable: Boolean = true          // false = 不可选
) {
    // 屏幕
    SCREEN_LOCKED(0, R.string.c_screen_locked),
    SCREEN_UNLOCKED(1, R.string.c_screen_unlocked),
    KEYGUARD_SECURE(2, R.string.c_keyguard_secure),
    /**
     * One of four entries with pickable set to false, along with PHONE_OPEN, PHONE_CLOSED and
     * UNSUPPORTED.
     */
    KEYGUARD_DISMISSED(3, R.string.c_keyguard_dismissed, pickable = false),
    DEVICE_LOCKED(4, R.string.c_device_locked),
    SCREEN_ON(5, R.string.c_screen_on),
    SCREEN_OFF(6, R.string.c_screen_off),
    // 开合 / 折叠 / 方向
    PHONE_OPEN(7, R.string.c_phone_open, limited = true, pickable = false),
    PHONE_CLOSED(8, R.string.c_phone_closed, limited = true, pickable = false),
    FOLD_OPEN_FLAT(9, R.string.c_fold_open, limited = true),
    FOLD_CLOSED(10, R.string.c_fold_closed, limited = true),
    FOLD_HALF_OPEN(11, R.string.c_fold_half, limited = true),
    ORIENTATION_PORTRAIT(12, R.string.c_portrait, needsGravity = true),
    ORIENTATION_UPSIDE_DOWN(13, R.string.c_upside_down, needsGravity = true),
    ORIENTATION_LANDSCAPE_LEFT(14, R.string.c_land_left, needsGravity = true),
    ORIENTATION_LANDSCAPE_RIGHT(15, R.string.c_land_right, needsGravity = true),
    ORIENTATION_LANDSCAPE(16, R.string.c_landscape, needsGravity = true),
    ORIENTATION_FLAT_FACE_UP(17, R.string.c_face_up, needsGravity = true),
    ORIENTATION_FLAT_FACE_DOWN(18, R.string.c_face_down, needsGravity = true),
    // 上下文
    FOREGROUND_APP(19, R.string.c_foreground_app),
    // 未支持
    UNSUPPORTED(20, R.string.c_unsupported, pickable = false),
    // 变量
    VARIABLE(21, R.string.c_variable),
    // 充电 / 时间段
    CHARGING(22, R.string.c_charging),
    TIME_RANGE(23, R.string.c_time_range);

    /**
     * This depends on the code numbering: any entry given a code of 21 or more counts, whatever
     * its position. For example, CHARGING (22) gives true and FOREGROUND_APP (19) gives false.
     */
    val kotlinSide get() = code >= 21   // VARIABLE 及其后的条件类型

    companion object {
        /**
         * Matches the constant name exactly and case-sensitively, and a null or unknown name
         * yields null instead of throwing.
         */
        fun fromName(name: String?) = entries.firstOrNull { it.name == name }
    }
}

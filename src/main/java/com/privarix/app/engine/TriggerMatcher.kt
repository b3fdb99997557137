package com.privarix.app.engine

import android.telephony.PhoneNumberUtils
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.TriggerConfig

/**
 * Decides whether a system event matches a rule's [TriggerConfig]. The event values are the ones
 * SystemTriggers and the notification listener send; a blank filter field accepts any value.
 */
object TriggerMatcher {

    fun matches(type: GestureType, cfg: TriggerConfig, values: Map<String, String>): Boolean = when (type) {
        GestureType.SYS_BATTERY_LEVEL -> {
            val level = values["level"]?.toIntOrNull()
            val prev = values["prevLevel"]?.toIntOrNull()
            val t = cfg.level
            // Fires once, when the level crosses the threshold: ABOVE reaches it from below, BELOW
            // drops under it.
            when {
                t == null -> true
                level == null -> false
                cfg.direction == "ABOVE" -> level >= t && (prev == null || prev < t)
                else -> level < t && (prev == null || prev >= t)
            }
        }
        GestureType.SYS_CHARGING_STARTED, GestureType.SYS_CHARGING_STOPPED ->
            cfg.source.isNullOrBlank() || cfg.source == "ANY" || cfg.source == values["source"]
        GestureType.SYS_BT_CONNECTED, GestureType.SYS_BT_DISCONNECTED ->
            cfg.btAddress.isNullOrBlank() || cfg.btAddress.equals(values["btAddress"], ignoreCase = true)
        GestureType.SYS_CALL_INCOMING, GestureType.SYS_CALL_ENDED, GestureType.SYS_CALL_MISSED ->
            cfg.number.isNullOrBlank() || PhoneNumberUtils.compare(cfg.number, values["number"].orEmpty())
        GestureType.SYS_WIFI_CONNECTED, GestureType.SYS_WIFI_DISCONNECTED ->
            cfg.ssid.isNullOrBlank() || cleanSsid(cfg.ssid) == cleanSsid(values["ssid"])
        GestureType.SYS_APP_LAUNCHED, GestureType.SYS_APP_CLOSED ->
            cfg.app.isNullOrBlank() || cfg.app == values["app"]
        GestureType.SYS_NOTIFICATION ->
            (cfg.app.isNullOrBlank() || cfg.app == values["app"]) &&
                textMatches(cfg, values["title"].orEmpty(), values["text"].orEmpty())
        else -> true
    }

    /** The SSID without the quotes the platform puts around it; null gives "". */
    fun cleanSsid(raw: String?): String = raw.orEmpty().trim().removeSurrounding("\"")

    /**
     * The text filter of [cfg] against a notification's title and text: blank accepts all,
     * match "REGEX" is a case-insensitive pattern (an invalid one matches nothing), otherwise
     * either part must contain the filter, ignoring case.
     */
    fun textMatches(cfg: TriggerConfig, title: String, text: String): Boolean {
        val f = cfg.text?.trim().orEmpty()
        if (f.isEmpty()) return true
        if (cfg.match == "REGEX") {
            val re = try { Regex(f, RegexOption.IGNORE_CASE) } catch (_: Exception) { return false }
            return re.containsMatchIn(title) || re.containsMatchIn(text)
        }
        return title.contains(f, ignoreCase = true) || text.contains(f, ignoreCase = true)
    }
}

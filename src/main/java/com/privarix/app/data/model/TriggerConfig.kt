package com.privarix.app.data.model

/**
 * Per-trigger configuration. Every field is optional; only the ones a given trigger
 * type needs are populated.
 */
data class TriggerConfig(
    val level: Int? = null,
    val direction: String? = null,
    val source: String? = null,

    /** Wi-Fi network name. */
    val ssid: String? = null,
    val btAddress: String? = null,
    val btName: String? = null,
    /** call */
    val number: String? = null,
    val contactName: String? = null,
    val app: String? = null,
    val appLabel: String? = null,
    val text: String? = null,
    val match: String? = null,
    /** time (a clock moment) */
    val time: String? = null,
    val days: Int? = null,
    val minutes: Int? = null,
    val date: String? = null,
    val sun: String? = null,
    val offsetMin: Int? = null,
    /** place: the spot coordinates and how close counts as "there". */
    val lat: Double? = null,
    val lon: Double? = null,
    val radiusM: Int? = null,
    val placeName: String? = null
)

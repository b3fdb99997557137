package com.privarix.app.lightning

/**
 * Classified provider error, so that a bad KEY can be told apart from a TRANSPORT failure.
 */
class LtError(val kind: Kind, val detail: String = "") : Exception("${kind.name}" + if (detail.isBlank()) "" else ": $detail") {
    /**
     * Kind.name starts the exception message, so renaming a constant changes the text. For
     * example, KEY with "401 bad" gives "KEY: 401 bad".
     */
    enum class Kind { NO_KEY, KEY, QUOTA, NET, HTTP, EMPTY, FORMAT }

    /**
     * Name of the provider the error belongs to. Empty = not set.
     */
    @Volatile
    var provider: String = ""

    /**
     * HTTP status parsed from the leading three digits of the detail (optionally after
     * "search "); -1 when absent.
     */
    val status: Int
        get() = Regex("^(?:search )?(\\d{3})\\b").find(detail)?.groupValues?.get(1)?.toInt() ?: -1

    /**
     * Model is missing or retired at the provider: HTTP 404, or the detail says
     * `not found / does not exist / not supported / decommissioned`, or carries the "nofree" marker.
     */
    val modelMissing: Boolean
        get() = kind == Kind.HTTP && (status == 404 ||
                Regex("(?i)model.*(not found|does not exist|not supported|decommissioned)|nofree").containsMatchIn(detail))
}

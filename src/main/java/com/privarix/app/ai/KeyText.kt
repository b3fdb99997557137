package com.privarix.app.ai

/** API keys as the user pastes them, made canonical before they are stored, looked up or sent. */
object KeyText {

    // Spaces, line breaks and the invisible characters copy and paste brings along.
    private val JUNK = Regex("[\\s\\u200B-\\u200D\\u2060\\uFEFF]")

    /** The key without whitespace, invisible characters or surrounding quotes; null gives "". */
    fun clean(raw: String?): String =
        raw.orEmpty().replace(JUNK, "").trim('"', '\'', '`')
}

package com.privarix.app.lightning

/** LocalTalk — parse a voice request out of free speech: which engine was
 *  named, and which number was said. */
object LtVoiceList {

    /** The last voice list offered — a spoken number resolves against this. */
    @Volatile var lastList: List<Pair<String, LtTts.Voice>> = emptyList()

    /** Spoken words for each engine id, read from the vocabulary by the id itself. */
    private val ALIASES: Map<String, List<String>> by lazy {
        listOf("gemini", "cartesia", "eleven", "phone", "espeak", "sherpa")
            .associateWith { V("$it").split(',').map(String::trim) }
    }

    /** The engine id named in [t]: aliases first, then engine brands, then the
     *  "ve_other" words; null when nothing matches. */
    fun engineIn(t: String): String? {
        val l = t.lowercase()
        ALIASES.forEach { (id, words) -> if (words.any { l.contains(it) }) return id }
        LtTts.ENGINES.forEach { if (l.contains(it.brand.lowercase())) return it.id }
        V("ve_other").split(',').map(String::trim).firstOrNull { l.contains(it) }?.let { return "$it" }
        return null
    }

    /** The first number in [t]: digits are kept, spaces separate, everything else is dropped. */
    fun numberIn(t: String): Int? {
        val d = t.map { c -> if (c.isDigit()) Character.getNumericValue(c).toString() else if (c == ' ') " " else "" }
            .joinToString("").trim()
        return d.split(" ").firstOrNull { it.isNotBlank() }?.toIntOrNull()
    }
}

package com.privarix.app.lightning

/**
 * Self vocabulary, loaded once (lazily) from `self_vocab.txt`. Blank lines, `#` comment lines and
 * lines without `=` are skipped; every other line maps the text before its first `=` to the text
 * after it.
 */
object LtSelfVocab {

    /**
     * A missing resource yields an empty map rather than an error.
     */
    val map: Map<String, String> by lazy {
        val raw: List<String> =
            LtSelfVocab::class.java.getResourceAsStream("/com/privarix/app/lightning/self_vocab.txt")
                ?.bufferedReader()?.use { it.readLines() }.orEmpty()
        // Later duplicate keys win; "a=b=c" maps a to "b=c", untrimmed.
        raw.filter { it.isNotBlank() && !it.startsWith("#") && it.contains('=') }
            .associate { line -> line.substringBefore('=') to line.substringAfter('=') }
    }
}

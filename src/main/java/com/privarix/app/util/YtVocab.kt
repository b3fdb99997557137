/*
 * Lazily reads key=value lines from a bundled UTF-8 resource and answers lookups by key.
 */
package com.privarix.app.util

object YtVocab {
    /**
     * Skips blank, '#' and '='-less lines. A missing resource gives an empty map, and a later
     * duplicate key overwrites an earlier one.
     */
    private val map: Map<String, String> by lazy {
        (YtVocab::class.java.getResourceAsStream("/com/privarix/app/util/yt_vocab.txt")
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { it.readLines() }
            ?: emptyList())
            .filter { it.isNotBlank() && !it.startsWith("#") && it.contains('=') }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
    }

    /**
     * An unknown key comes back unchanged.
     */
    fun get(k: String): String = map[k] ?: k
}

/*
 * Maps stored edition id strings to editions.
 */
package com.privarix.app.lightning

enum class LtEdition(val id: String) {
    LOCAL("local"), ADVANCED("advanced"), HYBRID("hybrid");

    companion object {
        /**
         * Null or unknown ids yield HYBRID.
         */
        fun of(id: String?): LtEdition =
            entries.firstOrNull { it.id == id } ?: HYBRID
    }
}

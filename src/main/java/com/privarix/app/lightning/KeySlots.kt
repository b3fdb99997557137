package com.privarix.app.lightning

/**
 * Named key slots: read, write, remove, and presence.
 */
interface KeySlots {
    /**
     * Null means the slot is empty; has() relies on this.
     */
    fun get(name: String): String?
    fun put(name: String, value: String)
    fun remove(name: String)
    /** `true` if this slot has a key stored. */
    fun has(name: String): Boolean = get(name) != null
}

package com.privarix.app.lightning

import kotlin.collections.ArrayDeque

/**
 * In-order outbox for Lightning voice intents (pure, no clock/IO).
 *
 *  • offer — a text already queued is not queued again.
 *  • ack-on-response — the head leaves the box when the model responds at or after
 *    its send; nothing within [retryMs] → it is re-sent once.
 *  • still unacked after that retry → it rotates behind the other items and is not
 *    sent again from there.
 *  • reconnect: a head that was sent clears its send time, so the next poll
 *    sends it once more.
 */
class LtOutbox(private val retryMs: Long = RETRY_MS) {
    @Synchronized
    fun offer(text: String) {
        if (queue.none { it.text == text }) queue.addLast(Item(text))
    }
    @Synchronized
    fun size(): Int = queue.size
    @Synchronized
    fun clear() = queue.clear()

    /** The model answered: drop the head if it was sent at or before [now]. */
    @Synchronized
    fun modelResponded(now: Long) {
        val h = queue.firstOrNull() ?: return
        if (h.sentAt > 0 && now >= h.sentAt) queue.removeFirst()
    }

    /** Socket reopened: a sent head may be sent again, once. */
    @Synchronized
    fun reconnected() {
        val h = queue.firstOrNull() ?: return
        if (h.sentAt > 0) { h.sentAt = 0L; h.tries = minOf(h.tries, 1) }
    }

    /** The text to (re)send now, or null. Sending needs an idle channel. */
    @Synchronized
    fun poll(now: Long, idle: Boolean): String? {
        val h = queue.firstOrNull() ?: return null
        if (!idle) return null
        when {
            h.sentAt == 0L -> {        // first send of this intent
                h.sentAt = now; h.tries++
                return h.text
            }
            now - h.sentAt < retryMs -> return null   // still waiting for a response
            h.tries < 2 -> {           // the single retry
                h.sentAt = now; h.tries++
                return h.text
            }
            else -> {
                // Retry unacked too: move it behind the other items.
                if (queue.size > 1) { queue.removeFirst(); queue.addLast(h) }
                return null
            }
        }
    }

    private class Item(val text: String) { var sentAt = 0L; var tries = 0 }
    private val queue = ArrayDeque<Item>()

    companion object { const val RETRY_MS = 5_000L }
}

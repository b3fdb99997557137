package com.privarix.app.roles.browser

import android.os.Handler
import android.os.SystemClock

/**
 * Announcement deduplication for the browser's page announcements, kept as
 * plain logic driven by a [Handler] and an injectable clock.
 *
 * The announcer carries no notion of "URL" — the WebView's loading lifecycle
 * is the truth:
 *  1. `onStarted` opens a load and cancels any pending announcement.
 *  2. `onSettling` (re)arms one settle timer while a load is open, so only the
 *     last call within the quiet gap announces.
 *  3. When the timer fires, the load is closed and the text is spoken, unless
 *     it is empty or repeats the last text within the repeat window (and
 *     `forceNext` was not called).
 */
class PageAnnouncer(
    private val handler: Handler,
    private val speak: (String) -> Unit,
    private val settleMs: Long = 450L,
    private val repeatMs: Long = 4000L,
    private val clock: () -> Long = { SystemClock.uptimeMillis() },
) {
    private val fire = Runnable { fireNow() }
    private var loadOpen = false
    private var lastText: String? = null
    private var lastAt = 0L
    private var force = false
    // Evaluated only when the timer fires, so it reads the page as it is at that moment.
    private var text: () -> String = { "" }
    var count = 0
        private set

    /** onPageStarted. Returns true when no load was already open. */
    fun onStarted(): Boolean {
        // A new start during settling discards the pending announcement even if a load was already
        // open.
        handler.removeCallbacks(fire)
        val fresh = !loadOpen
        loadOpen = true
        return fresh
    }

    /** onPageFinished: while a load is open, restarts the settle timer with
     *  the given text provider. */
    fun onSettling(textProvider: () -> String) {
        // Ignored after cancel() or after the timer has fired, until the next onStarted.
        if (!loadOpen) return
        text = textProvider
        handler.removeCallbacks(fire)
        handler.postDelayed(fire, settleMs)
    }

    /** The next announcement is spoken even if it repeats the last one within
     *  the repeat window. */
    fun forceNext() { force = true }

    /** Drops any pending announcement and closes the current load. */
    fun cancel() {
        handler.removeCallbacks(fire)
        loadOpen = false
    }

    private fun fireNow() {
        if (!loadOpen) return  // cancel() beat the timer
        // Closing the load first means repeated onSettling calls without a new start cannot
        // announce twice.
        loadOpen = false
        val t = text().trim()
        if (t.isEmpty()) return
        val now = clock()
        // Compares trimmed text. With a 4000 ms window, the same text at 1000 and 3500 is dropped
        // the second time, but spoken at 5000.
        if (!force && t == lastText && now - lastAt < repeatMs) return
        // Force is cleared only when something is spoken, so empty text leaves it pending.
        force = false
        lastText = t
        lastAt = now
        count++
        speak(t)
    }
}

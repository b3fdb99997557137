package com.privarix.app.interop

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.privarix.app.R
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Companion link to the screen reader app. Gesture Commander can run reader navigation actions and
 * speak text through the reader, using the permission-gated
 * `com.futuremagic.screenreader.action.*` ordered broadcasts. The reader's answer comes back as the
 * broadcast result code (see the RES_* constants).
 */
object ReaderLink {
    val PERMISSION = "com.futuremagic.permission.LINK"
    const val ACTION_READER = "com.futuremagic.screenreader.action.READER"
    const val ACTION_SPEAK = "com.futuremagic.screenreader.action.SPEAK"
    const val EXTRA_ACTION = "action"
    const val EXTRA_TEXT = "text"
    const val EXTRA_QUEUE = "queue"
    const val SPEAK_FLUSH = "FLUSH"
    const val SPEAK_QUEUE = "QUEUE"
    const val READER_PKG = "com.futuremagic.screenreader"

    // Reader actions that can be triggered from here.
    val ACTIONS: List<String> = listOf(
        "NEXT", "PREV", "FIRST", "LAST", "ACTIVATE", "LONG_PRESS", "READ_TOP", "READ_NEXT", "STOP_SPEECH", "REPEAT",
        "SPELL", "DESCRIBE", "COPY_LAST", "COPY_FOCUSED", "SCROLL_FORWARD", "SCROLL_BACKWARD",
        "GRAN_NEXT", "GRAN_PREV", "RATE_UP", "RATE_DOWN", "TOGGLE_SOUNDS"
    )
    /**
     * Null or unknown names fall back to the NEXT label.
     */
    fun actionLabel(a: String?): Int = when (a) {
        "NEXT" -> R.string.srl_a_next; "PREV" -> R.string.srl_a_prev
        "FIRST" -> R.string.srl_a_first; "LAST" -> R.string.srl_a_last
        "ACTIVATE" -> R.string.srl_a_activate; "LONG_PRESS" -> R.string.srl_a_long_press
        "READ_TOP" -> R.string.srl_a_read_top
        "READ_NEXT" -> R.string.srl_a_read_next; "STOP_SPEECH" -> R.string.srl_a_stop
        "REPEAT" -> R.string.srl_a_repeat
        "SPELL" -> R.string.srl_a_spell; "DESCRIBE" -> R.string.srl_a_describe
        "COPY_LAST" -> R.string.srl_a_copy_last; "COPY_FOCUSED" -> R.string.srl_a_copy_focused
        "SCROLL_FORWARD" -> R.string.srl_a_scroll_fwd; "SCROLL_BACKWARD" -> R.string.srl_a_scroll_back
        "GRAN_NEXT" -> R.string.srl_a_gran_next; "GRAN_PREV" -> R.string.srl_a_gran_prev
        "RATE_UP" -> R.string.srl_a_rate_up; "RATE_DOWN" -> R.string.srl_a_rate_down
        "TOGGLE_SOUNDS" -> R.string.srl_a_toggle_sounds; else -> R.string.srl_a_next
    }

    // Result codes carried in the ordered-broadcast resultCode.
    const val RES_DONE = 1
    const val RES_DISABLED = 2
    const val RES_READER_OFF = 3 // no answer before the deadline
    const val RES_NOT_FOUND = 4 // reader not installed
    const val RES_BAD = 5       // the broadcast could not be sent

    const val ACTION_RUN_RULE = "com.privarix.app.action.RUN_RULE"
    const val ACTION_TOGGLE_LIVE = "com.privarix.app.action.TOGGLE_LIVE"
    const val ACTION_TOGGLE_CHAT = "com.privarix.app.action.TOGGLE_VOICE_CHAT"
    const val EXTRA_RULE_ID = "rule_id"
    const val EXTRA_RULE_NAME = "rule_name"

    fun installed(c: Context): Boolean = try { c.packageManager.getPackageInfo(READER_PKG, 0); true } catch (e: Exception) { false }
    /**
     * The setting is a colon-separated list of "package/service" entries; null or no match means
     * not running.
     */
    fun running(c: Context): Boolean = Settings.Secure.getString(c.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        ?.split(':')?.any { it.startsWith("$READER_PKG/") } ?: false
    /**
     * Installation is checked first, so a missing reader is never reported as off.
     */
    fun statusRes(c: Context): Int = when {
        !installed(c) -> R.string.srl_status_missing
        running(c) -> R.string.srl_status_running
        else -> R.string.srl_status_off
    }

    /** One round-trip over an ordered broadcast; the reader's resultCode is the answer. */
    suspend fun send(c: Context, intent: Intent): Int {
        // Checked before sending so a missing reader answers at once instead of after the timeout.
        if (!installed(c)) return RES_NOT_FOUND
        // Delivery goes only to the reader package; "from" tells it which app asked.
        intent.setPackage(READER_PKG).putExtra("from", c.packageName)
        // Two seconds for the reader's answer; on timeout the coroutine is cancelled and a later
        // result from the receiver is ignored.
        val answer = withTimeoutOrNull(2000) {
            suspendCancellableCoroutine<Int> { cont ->
                try {
                    // The initial result code is 0, so a reader that receives the broadcast but
                    // never sets a code yields 0, which matches no RES_* constant. The receiver
                    // runs on the main thread.
                    c.sendOrderedBroadcast(intent, PERMISSION, object : BroadcastReceiver() {
                        @Suppress("DEPRECATION") override fun onReceive(ctx: Context, i: Intent) {
                            // The timeout or the catch below may already have completed the
                            // continuation, so only the first outcome resumes it.
                            if (cont.isActive) cont.resume(resultCode)
                        }
                    }, Handler(Looper.getMainLooper()), 0, null, null)
                } catch (e: Exception) { Log.w("FMD.ReaderLink", "send", e); if (cont.isActive) cont.resume(RES_BAD) }
            }
        }
        // No answer before the deadline counts as the reader being off.
        return answer ?: RES_READER_OFF
    }

    /** Run one reader navigation action by name. */
    suspend fun runAction(c: Context, action: String): Int =
        send(c, Intent(ACTION_READER).putExtra(EXTRA_ACTION, action))

    /** Speak [text] through the reader; queue=true enqueues after current speech, queue=false flushes.
     *  The text is capped at 4000 characters. */
    suspend fun speak(c: Context, text: String, queue: Boolean): Int =
        send(c, Intent(ACTION_SPEAK).putExtra(EXTRA_TEXT, text.take(4000))
            .putExtra(EXTRA_QUEUE, if (queue) SPEAK_QUEUE else SPEAK_FLUSH))

    /** Human text for the result codes. */
    fun errorRes(code: Int): Int = when (code) {
        // Codes other than these two, including RES_BAD, get the reader-off text.
        RES_DISABLED -> R.string.srl_err_disabled
        RES_NOT_FOUND -> R.string.srl_err_missing
        else -> R.string.srl_err_off
    }
}

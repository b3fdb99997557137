package com.privarix.app.roles.assist

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.privarix.app.R
import com.privarix.app.lightning.LightningSettings
import com.privarix.app.lightning.LightningVoice
import com.privarix.app.lightning.LtUsage
import com.privarix.app.service.GestureAccessibilityService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Screen-unlock handoff for assistant commands.
 *
 * There is no Android API that unlocks a secure (PIN/pattern/biometric)
 * lock. What we can do is take the user straight to the credential
 * screen and only report success once they are through.
 */
object AssistLock {
    /**
     * Let the activity show on top of the lock screen and turn the
     * screen on.
     */
    fun overKeyguard(a: Activity) {
        // setShowWhenLocked and setTurnScreenOn exist from API 27 (O_MR1). Older releases need the
        // deprecated window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            a.setShowWhenLocked(true)
            a.setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            a.window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
    }

    /**
     * Any failure reading the keyguard state is reported as not locked.
     */
    fun locked(c: Context): Boolean = runCatching {
        c.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true
    }.getOrDefault(false)

    @Volatile private var pending: CompletableDeferred<Boolean>? = null

    /** Test seam: replaces the real unlock handoff when set. */
    @Volatile var fake: (suspend () -> Boolean)? = null

    /** AssistUnlockActivity calls this once the device is authenticated
     *  (or the user backed out). */
    internal fun done(ok: Boolean) {
        // Clearing pending afterwards means a repeated done() before the next request does
        // nothing.
        pending?.complete(ok)
        pending = null
    }

    /** Send them to the credential screen. Returns whether the device is
     *  unlocked when it comes back. */
    suspend fun requestUnlock(c: Context, timeoutMs: Long = 25_000L): Boolean {
        // When a fake is set, its answer is used as is; the lock check and activity start are
        // skipped.
        fake?.let { return it() }
        // Already unlocked: there is nothing to hand off, so report success at once.
        if (!locked(c)) return true
        val d = CompletableDeferred<Boolean>()
        // An older request still waiting is answered as not unlocked.
        pending?.complete(false)
        pending = d
        val i = Intent(c, AssistUnlockActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                Intent.FLAG_ACTIVITY_NO_ANIMATION)
        // Prefer the accessibility service instance as the starter; fall
        // back to the application context.
        val starter: Context = GestureAccessibilityService.instance ?: c.applicationContext
        try {
            starter.startActivity(i)
        } catch (t: Throwable) {
            // Try the application context too before giving up.
            try { c.applicationContext.startActivity(i) } catch (t2: Throwable) {
                // Both starts failed. Dropping the deferred means a later done() cannot complete
                // it.
                pending = null
                return false
            }
        }
        // A timeout counts as not unlocked, but the lock state is checked
        // again before reporting failure.
        val unlocked = withTimeoutOrNull(timeoutMs) { d.await() } ?: false
        LtUsage.add("assist", "unlock request -> " +
            if (unlocked) "unlocked" else "still locked")
        // Example: the default 25_000 ms lapses, but the keyguard is gone by then, so the result
        // is still true.
        return unlocked || !locked(c)
    }

    /** Tell the user to unlock the phone first, on the phone's own voice
     *  output. Errors are ignored. */
    suspend fun sayUnlockFirst(c: Context) {
        val s = LightningSettings(c)
        val v = LightningVoice(c.applicationContext, s)
        runCatching { v.phoneOnly(c.getString(R.string.fmd_assist_unlock_first)) }
        // Each step has its own runCatching, so release still runs when speaking failed.
        runCatching { v.release() }
    }
}

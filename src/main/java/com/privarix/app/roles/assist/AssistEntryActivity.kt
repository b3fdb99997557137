package com.privarix.app.roles.assist

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.privarix.app.lightning.LightningActivity
import com.privarix.app.lightning.LightningSettings
import com.privarix.app.lightning.LtLat
import kotlinx.coroutines.launch

/**
 * The thing the assistant button binds to. It opens Lightning and
 * finishes itself right away; on a locked phone it first asks the user
 * to unlock.
 */
class AssistEntryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            // Fresh user turn - reset the log before this entry logs
            // anything, so it only holds this query's trail.
            AssistLog.reset()
            AssistLog.mark("AssistEntry")

            // A session handoff has already started the latency trace.
            if (!intent.getBooleanExtra(EXTRA_FROM_SESSION, false)) {
                LtLat.start("assist_intent")
            }
            // Show over the keyguard. Unless assistant use on the lock
            // screen is enabled, a locked phone asks for unlock first.
            AssistLock.overKeyguard(this)
            val locked = AssistLock.locked(this) &&
                !LightningSettings(this).assistLockScreen
            if (!locked) {
                // Returning here keeps the unlock coroutine from starting; openLightning also
                // finishes this activity.
                openLightning(); return
            }
            // Locked: tell the user to unlock, hand them to the credential
            // screen, then open Lightning whatever the outcome.
            lifecycleScope.launch {
                try {
                    AssistLock.sayUnlockFirst(this@AssistEntryActivity)
                    val ok = AssistLock.requestUnlock(this@AssistEntryActivity)
                    // The early return stops the openLightning below from starting Lightning a
                    // second time. A false answer or a throw falls through to that single call.
                    if (ok) { openLightning(); return@launch }
                } catch (t: Throwable) {
                    // Whatever the unlock step did, the assistant itself
                    // must still open.
                    AssistLog.fail("unlock: ${t.javaClass.simpleName}")
                }
                openLightning()
            }
        } catch (t: Throwable) {
            // This activity IS the assistant launcher. Catch everything,
            // try to open Lightning anyway, and always finish().
            AssistLog.fail("AssistEntry: ${t.javaClass.simpleName}")
            // Exceptions here are swallowed so that the finish() below still runs.
            try { openLightning() } catch (_: Exception) {}
            try { finish() } catch (_: Exception) {}
        }
    }

    private fun openLightning() {
        try {
            startActivity(
                LightningActivity.intentAssist(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            AssistLog.mark("AssistEntry->Lightning")
        } catch (t: Throwable) {
            AssistLog.fail("Lightning: ${t.javaClass.simpleName}")
        }
        // This runs even when the start failed, so the activity does not stay open. (0, 0) removes
        // the exit animation for the handoff.
        try { finish(); overridePendingTransition(0, 0) } catch (_: Exception) {}
    }

    override fun onStop() {
        super.onStop()
    }

    companion object {
        const val EXTRA_FROM_SESSION = "fmd.assist.from_session"
    }
}

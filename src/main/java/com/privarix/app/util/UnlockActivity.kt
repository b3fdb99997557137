package com.privarix.app.util

import android.accessibilityservice.GestureDescription
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.privarix.app.service.GestureAccessibilityService

/**
 * Lock-screen escape. A transparent activity is shown above the keyguard and asks the system
 * to dismiss it; an accessibility swipe-up is used as the fallback.
 */
class UnlockActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // setShowWhenLocked/setTurnScreenOn (API 27) put this above the keyguard; earlier
        // systems get the same by window flags.
        if (android.os.Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        val km = getSystemService(KeyguardManager::class.java)
        // With nothing locked, finish at once so the transparent window does not linger.
        if (km == null || !km.isKeyguardLocked) { finish(); return }
        // Request the dismiss and let Android do the unlocking.
        km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() { finish() }
            override fun onDismissCancelled() { finish() }
            // On an error the swipe is also tried, and the activity finishes whatever the swipe
            // returns.
            override fun onDismissError() { swipeUp(this@UnlockActivity); finish() }
        })
        // Fallback: if the keyguard is still up after a while and is not secure, swipe it away.
        window.decorView.postDelayed({
            // Skipped when a dismiss callback has already finished the activity.
            if (!isFinishing) {
                if (km.isKeyguardLocked && !km.isKeyguardSecure) swipeUp(this) // insecure only
                finish()
            }
        }, 2500L)
    }

    companion object {
        /** Starts the unlock activity if the keyguard is locked, falling back to a swipe-up
         *  if it cannot be started. Returns true when nothing was locked or the activity
         *  was started; otherwise whether the swipe was dispatched.
         */
        fun start(c: Context): Boolean {
            val km = c.getSystemService(KeyguardManager::class.java)
            // Nothing locked counts as success.
            if (km == null || !km.isKeyguardLocked) return true
            // If the activity cannot be started, the result of the swipe is returned instead.
            return try {
                c.startActivity(
                    Intent(c, UnlockActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                            Intent.FLAG_ACTIVITY_NO_ANIMATION))
                true
            } catch (_: Exception) { swipeUp(c) }
        }

        fun swipeUp(c: Context): Boolean {
            // Without the accessibility service no gesture can be sent.
            val svc = GestureAccessibilityService.instance
                ?: return false
            val dm = c.resources.displayMetrics
            val x = dm.widthPixels / 2f
            // A vertical stroke at mid-width from 92% to 25% of the height, over 250 ms. On a
            // 1080×2400 display that is (540, 2208) to (540, 600).
            val p = Path().apply { moveTo(x, dm.heightPixels * 0.92f)
                lineTo(x, dm.heightPixels * 0.25f) }
            return svc.dispatchGesture(
                GestureDescription.Builder()
                    .addStroke(GestureDescription.StrokeDescription(p, 0, 250))
                    .build(), null, null)
        }
    }
}

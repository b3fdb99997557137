package com.privarix.app.roles.assist

import android.app.Activity
import android.app.KeyguardManager
import android.os.Bundle

/** Shows the credential screen over the keyguard and reports the outcome to [AssistLock.done]. */
class AssistUnlockActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AssistLock.overKeyguard(this)
        val km = getSystemService(KeyguardManager::class.java)
        if (km == null || !km.isKeyguardLocked) { AssistLock.done(true); finish(); return }
        km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() { AssistLock.done(true); finish() }
            override fun onDismissCancelled() { AssistLock.done(false); finish() }
            override fun onDismissError() { AssistLock.done(false); finish() }
        })
    }
}

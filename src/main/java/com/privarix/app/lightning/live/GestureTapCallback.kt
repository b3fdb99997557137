package com.privarix.app.lightning.live

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

// Resolve a suspendCancellableCoroutine once from the dispatch result:
// completed = true, cancelled = false.
internal class GestureTapCallback(
    private val cont: CancellableContinuation<Boolean>
) : AccessibilityService.GestureResultCallback() {
    override fun onCompleted(d: GestureDescription) {
        // The check keeps a second resume from throwing when the dispatch already resumed false or
        // the waiter was cancelled.
        if (cont.isActive) cont.resume(true)
    }
    override fun onCancelled(d: GestureDescription) {
        if (cont.isActive) cont.resume(false)
    }
}

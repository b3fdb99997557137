package com.privarix.app.lightning.live

import android.accessibilityservice.GestureDescription

import com.privarix.app.service.GestureAccessibilityService

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

// True when the gesture completed. False when the dispatch was refused or
// threw, or when the gesture was cancelled.
internal suspend fun dispatchTap(service: GestureAccessibilityService, description: GestureDescription,
): Boolean = suspendCancellableCoroutine { cont ->
        val callback = GestureTapCallback(cont)
        val dispatched = try {
            service.dispatchGesture(description, callback, null)
        } catch (e: Exception) {
            // A throw from the dispatch counts the same as a refusal.
            false
        }
        // A refused or failed dispatch never calls back, so without this resume the caller would
        // wait forever.
        if (!dispatched && cont.isActive) cont.resume(false)
    }

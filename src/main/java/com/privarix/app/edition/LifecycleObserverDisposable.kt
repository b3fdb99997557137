package com.privarix.app.edition

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Disposes one lifecycle observer registered by the MAX settings screen. */
internal class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /** Disposes one lifecycle observer registered by the MAX settings screen. */
    override fun dispose() {
        // This removes the same observer instance that was added, so owner and observer must match
        // the registration.
        owner.lifecycle.removeObserver(observer)
    }
}

/*
 * Builds a DisposableEffect body: invoking it adds one resume observer to the owner's lifecycle
 * and returns a disposable holding that same observer, so disposing the effect removes it.
 */
package com.privarix.app.edition

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Reapplies Shizuku and refreshes its state on every resume while the effect is active. */
internal class ShizukuLifecycleEffect(
    private val owner: LifecycleOwner,
    private val vm: MaxSettingsViewModel,
    private val state: MutableState<MaxSettingsViewModel.ShizukuUi>
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Runs before the state read below, so the published value is taken after Shizuku
                // has been reapplied.
                vm.applyShizuku()
                state.value = vm.shizukuUi()
            }
        }
        owner.lifecycle.addObserver(observer)
        // Passing this exact instance lets removeObserver match it on dispose.
        return LifecycleObserverDisposable(owner, observer)
    }
}

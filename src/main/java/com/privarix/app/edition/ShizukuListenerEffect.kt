package com.privarix.app.edition

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import rikka.shizuku.Shizuku

/**
 * Registers one Shizuku permission result listener that reapplies Shizuku and
 * refreshes the state, and removes that listener when the effect disposes.
 */
internal class ShizukuListenerEffect(
    private val vm: MaxSettingsViewModel,
    private val onRefreshed: () -> Unit,
    private val state: MutableState<MaxSettingsViewModel.ShizukuUi>
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Registers the listener, ignoring registration failures, and returns
     * the result that removes it again.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val listener = Shizuku.OnRequestPermissionResultListener { _, _ ->
            vm.applyShizuku()
            // The state is read after applyShizuku, so it reflects what was just applied.
            state.value = vm.shizukuUi()
            // onRefreshed runs only after the state has been updated.
            onRefreshed()
        }
        // A failed registration is ignored; the returned disposable still tries removal, which is
        // also guarded.
        runCatching { Shizuku.addRequestPermissionResultListener(listener) }
        return ShizukuListenerDisposable(listener)
    }
}

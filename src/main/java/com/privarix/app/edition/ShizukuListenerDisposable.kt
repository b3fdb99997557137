package com.privarix.app.edition

import androidx.compose.runtime.DisposableEffectResult

import rikka.shizuku.Shizuku

/**
 * Removes the Shizuku permission listener when the effect is disposed.
 */
internal class ShizukuListenerDisposable(
    private val listener: Shizuku.OnRequestPermissionResultListener
) : DisposableEffectResult {
    /**
     * Removes the Shizuku permission listener, ignoring any failure.
     */
    override fun dispose() {
        // Any failure is swallowed here, so disposal never throws.
        runCatching { Shizuku.removeRequestPermissionResultListener(listener) }
    }
}

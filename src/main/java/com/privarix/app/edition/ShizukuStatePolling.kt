package com.privarix.app.edition

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/** Polls Shizuku state once a second for as long as the calling coroutine runs. */
internal suspend fun pollShizukuState(vm: MaxSettingsViewModel, state: MutableState<MaxSettingsViewModel.ShizukuUi>) {
    while (true) {
        state.value = vm.shizukuUi()
        // This loop never ends on its own; cancelling the coroutine during delay stops it.
        delay(1000)
    }
}

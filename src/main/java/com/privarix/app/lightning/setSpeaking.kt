package com.privarix.app.lightning

/** Switches between the speaking and thinking states. */
internal fun LightningController.setSpeaking(on: Boolean) {
    // Speech off always yields THINKING, not whatever state came before speaking.
    setState(if (on) LightningController.State.SPEAKING else LightningController.State.THINKING)
}

package com.privarix.app.lightning

/** Warms up the voice engine ahead of use. */
internal suspend fun LightningController.warmVoice() {
    voice.warmUp()
}

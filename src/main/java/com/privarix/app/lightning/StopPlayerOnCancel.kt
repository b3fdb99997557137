/*
 * Cancellation handler that stops the MediaPlayer and ignores any exception that stop throws, such
 * as one from an invalid player state.
 */
package com.privarix.app.lightning

import android.media.MediaPlayer

internal class StopPlayerOnCancel(private val mp: MediaPlayer) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        try {
            mp.stop()
        } catch (eStop: Exception) {
        }
    }
}

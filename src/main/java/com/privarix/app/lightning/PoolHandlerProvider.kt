/*
 * Builds a new Handler bound to the main looper on every call.
 */
package com.privarix.app.lightning

import android.os.Handler
import android.os.Looper

internal object PoolHandlerProvider : () -> Handler {
    override fun invoke() = Handler(Looper.getMainLooper())
}

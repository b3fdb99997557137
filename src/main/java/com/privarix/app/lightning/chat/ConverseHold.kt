/*
 * Acquires the media hold on the IO dispatcher and yields false if acquiring throws.
 */
package com.privarix.app.lightning.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConverseHold(private val service: VoiceChatService) {
    suspend operator fun invoke(): Boolean =
        withContext(Dispatchers.IO) { ConverseHoldAcquire(service)() }
}

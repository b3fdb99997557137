/*
 * Handles a socket close: before the connect future settles, it stores "code reason" and completes
 * the future with false; after that, it passes the close to the service.
 */
package com.privarix.app.lightning.live

import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref

class ConnectOnceOnClose(
    private val ok: CompletableFuture<Boolean>,
    private val why: Ref.ObjectRef<String>,
    private val service: LiveService,
    private val w: Ref.ObjectRef<LiveWs>,
) {
    operator fun invoke(code: Int, reason: String) {
        if (!ok.isDone) {
            why.element = "$code $reason"
            ok.complete(false)
        } else if (service.ws === (w.element ?: throw UninitializedPropertyAccessException("w"))) {
            service.onClosed(code, reason)
        }
    }
}

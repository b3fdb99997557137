package com.privarix.app.lightning

import kotlin.jvm.internal.Ref

/** Progress callback that adds each chunk to the running total and reports it against the AAR size. */
private class DownloadLibProgress(
    private val done: Ref.LongRef,
    private val p: (Long, Long) -> Unit,
) : (Long) -> Unit {
    /**
     * done is shared across calls, so the total accumulates over every chunk of the AAR.
     */
    override fun invoke(delta: Long) { done.element += delta; p(done.element, LtSherpaCatalog.AAR_SIZE) }
}

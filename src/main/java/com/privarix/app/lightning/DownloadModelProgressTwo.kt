package com.privarix.app.lightning

import kotlin.jvm.internal.Ref

/** Progress callback that adds each chunk to the running total and reports it against [total]. */
private class DownloadModelProgressTwo(
    private val done: Ref.LongRef,
    private val total: Long,
    private val p: (Long, Long) -> Unit,
) : (Long) -> Unit {
    /**
     * Adds each delta to the shared running count, so reported progress never restarts per chunk.
     */
    override fun invoke(delta: Long) { done.element += delta; p(done.element, total) }
}

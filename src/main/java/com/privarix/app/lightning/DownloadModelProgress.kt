package com.privarix.app.lightning

import kotlin.jvm.internal.Ref

/** Progress callback that adds each chunk to the running total and reports it against [total]. */
private class DownloadModelProgress(
    private val done: Ref.LongRef,
    private val total: Long,
    private val p: (Long, Long) -> Unit,
) : (Long) -> Unit {
    /**
     * done keeps the running count, so one instance can cover several files toward total.
     */
    override fun invoke(delta: Long) { done.element += delta; p(done.element, total) }
}

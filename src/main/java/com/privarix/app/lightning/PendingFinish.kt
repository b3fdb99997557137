package com.privarix.app.lightning

/** Calls LtRealSounds.finished for the given pending id. */
internal class PendingFinish(private val p: Int) : () -> Unit {
    override fun invoke() { LtRealSounds.finished(p) }
}

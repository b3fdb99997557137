package com.privarix.app.lightning

/** Wiring: writes real-sound log lines to LtFxLog, ignoring failures. */
internal object FxLogSink : (String) -> Unit {
    override fun invoke(l: String) {
        try { LtFxLog.add(l) } catch (_: Throwable) {}
    }
}

package com.privarix.app.lightning

/** Passes a timeout event to the current game host, if any. */
internal object HostTimeoutNotifier : (String) -> Unit {
    override fun invoke(msg: String) {
        LtGames.host?.timeout(msg)
    }
}

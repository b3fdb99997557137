package com.privarix.app.lightning.live

/**
 * Routes each message to the live log at level "i".
 */
internal class LinkLogger(private val service: LiveService) : (String) -> Unit {
    override fun invoke(m: String) { service.liveLog("i", m) }
}

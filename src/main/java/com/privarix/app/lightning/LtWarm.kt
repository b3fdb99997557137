package com.privarix.app.lightning

import java.net.HttpURLConnection
import java.net.URL

/** LocalTalk — connection warm-up.
 *
 *  Fires a small GET at the provider's models endpoint so the connection is
 *  established before the first real request. The result is ignored. */
object LtWarm {
    fun net(p: LtProviders.P) {
        val u = when (p) {
            LtProviders.P.GEMINI -> "https://generativelanguage.googleapis.com/v1beta/models?pageSize=1"
            else -> p.base?.let { "$it/models" } ?: return
        }
        try {
            val c = (URL(u).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000; readTimeout = 5000
            }
            val s = if (c.responseCode in 200..299) c.inputStream else c.errorStream
            s?.use { it.readBytes() }   // drain the response body
        } catch (_: Exception) { /* ignore — warm-up is best-effort */ }
    }
}

package com.privarix.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/** Runs [block] off the main thread while the test thread keeps the main looper turning. */
fun <T> pump(block: suspend () -> T): T {
    val d = CoroutineScope(Dispatchers.IO).async { block() }
    while (!d.isCompleted) { ShadowLooper.idleMainLooper(); Thread.sleep(5) }
    return runBlocking { d.await() }
}

/** Turns the main looper until [done] holds (at most [ms]); false on time-out. */
fun waitFor(ms: Long = 5_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        ShadowLooper.idleMainLooper(); Thread.sleep(10)
    }
    return true
}

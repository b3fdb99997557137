package com.privarix.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.io.File
import java.security.KeyStore
import org.robolectric.shadows.ShadowLooper

/** Runs [block] off the main thread while the test thread keeps the main looper turning. */
fun <T> pump(block: suspend () -> T): T {
    val d = CoroutineScope(Dispatchers.IO).async { block() }
    while (!d.isCompleted) { ShadowLooper.idleMainLooper(); Thread.sleep(5) }
    return runBlocking { d.await() }
}

/** The key and certificate the tests sign as-apps with (src/test/keys/asapp-test.p12). */
fun asAppTestKey(): KeyStore.PrivateKeyEntry {
    val pass = "testpass".toCharArray()
    val ks = KeyStore.getInstance("PKCS12").apply { File("src/test/keys/asapp-test.p12").inputStream().use { load(it, pass) } }
    return ks.getEntry("t", KeyStore.PasswordProtection(pass)) as KeyStore.PrivateKeyEntry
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

package com.privarix.app

import android.os.Looper
import android.speech.tts.TextToSpeech
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.io.File
import java.security.KeyStore
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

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

/** Runs the main looper's due tasks one at a time, so that each phone speech engine made meanwhile
 *  is seen and reports ready, once (a test's engines never start by themselves; two made in one
 *  pass would leave the first one's caller waiting). [engines] gathers the engines seen. */
fun idleReadyingEngines(engines: MutableSet<TextToSpeech> = LinkedHashSet()) {
    val main = shadowOf(Looper.getMainLooper())
    while (true) {
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { if (engines.add(it)) shadowOf(it).onInitListener?.onInit(TextToSpeech.SUCCESS) }
        if (main.isIdle) return
        main.runOneTask()
    }
}

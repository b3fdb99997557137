package com.privarix.app.lightning

import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Test kit for the voice path: runs suspend code off the main thread while the main looper
 *  turns (and the phone TTS reports ready), answers https calls in-process (and keeps keys in memory: [TestKeyStore]). */
object VoiceKit {

    fun <T> pumped(timeoutMs: Long = 20_000, each: () -> Unit = {}, block: suspend () -> T): T {
        var r: Result<T>? = null
        val t = thread { r = runCatching { runBlocking { block() } } }
        val end = System.currentTimeMillis() + timeoutMs
        while (t.isAlive && System.currentTimeMillis() < end) {
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener?.onInit(TextToSpeech.SUCCESS) }
            each()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return (r ?: throw AssertionError("still running after $timeoutMs ms")).getOrThrow()
    }

    /** One https request as the code sent it. */
    class Req(val method: String, val url: String, val headers: Map<String, String>, val body: String)

    /** Answers every https request: (status, body); null = no network. */
    @Volatile var https: ((Req) -> Pair<Int, ByteArray>)? = null

    private val installed by lazy {
        URL.setURLStreamHandlerFactory { p -> if (p == "https") Handler else null }
        TestKeyStore.install()
        true
    }

    fun install() { check(installed) }

    private object Handler : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = Conn(u)
    }

    private class Conn(u: URL) : HttpURLConnection(u) {
        private val out = ByteArrayOutputStream()
        private val headers = HashMap<String, String>()
        private var answer: Pair<Int, ByteArray>? = null
        override fun setRequestProperty(key: String, value: String) { headers[key] = value }
        override fun getOutputStream() = out
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
        private fun answer(): Pair<Int, ByteArray> = answer ?: (https ?: throw IOException("no network in tests"))(
            Req(method, url.toString(), headers, out.toString(Charsets.UTF_8.name()))).also { answer = it }
        override fun getResponseCode() = answer().first
        override fun getInputStream() = answer().let { if (it.first < 400) ByteArrayInputStream(it.second) else throw IOException("HTTP ${it.first}") }
        override fun getErrorStream() = answer().let { if (it.first >= 400) ByteArrayInputStream(it.second) else null }
    }
}

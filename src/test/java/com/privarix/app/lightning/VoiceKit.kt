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
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Test kit for the voice path: runs suspend code off the main thread while the main looper
 *  turns (and the phone TTS reports ready), answers https calls in-process, keeps keys in memory. */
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
        Security.addProvider(object : Provider("AndroidKeyStore", "1", "in-memory keys for tests") {
            init { put("KeyStore.AndroidKeyStore", Store::class.java.name); put("KeyGenerator.AES", Gen::class.java.name) }
        })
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

    private val keys = HashMap<String, Key>()

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineGetCertificateChain(alias: String) = null
        override fun engineGetCertificate(alias: String) = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out java.security.cert.Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out java.security.cert.Certificate>?) = Unit
        override fun engineSetCertificateEntry(alias: String, cert: java.security.cert.Certificate) = Unit
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: java.security.cert.Certificate): String? = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
    }

    class Gen : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = params!!.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }
}

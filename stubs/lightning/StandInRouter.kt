// Stand-in plumbing for the start command: one loopback address in front of the stand-ins. A real
// service answers all of the app's calls at one address (Gemini: chat, models, voice and
// transcription; Groq: chat, models and Whisper), while here LightningStandIn and VoiceStandIn each
// answer a part of them. Each request is passed on as it came (method, headers, body, query) to the
// address that pick chooses from its path and body, and the answer comes back as it streams in.
package stubs.lightning

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors

class StandInRouter(private val pick: (path: String, body: String) -> String) : AutoCloseable {

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val base: String get() = "http://${http.address.hostString}:${http.address.port}"

    init {
        http.createContext("/") { ex -> pass(ex) }
        // A streamed answer holds its request open, so each request gets a thread of its own.
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "standin-router").apply { isDaemon = true } }
        http.start()
    }

    override fun close() = http.stop(0)

    private fun pass(ex: HttpExchange) {
        val body = ex.requestBody.readBytes()
        val query = ex.requestURI.rawQuery?.let { "?$it" }.orEmpty()
        val c = URL(pick(ex.requestURI.path, body.toString(Charsets.UTF_8)) + query).openConnection() as HttpURLConnection
        c.requestMethod = ex.requestMethod
        // Headers such as Host and Content-Length are set by the connection itself.
        ex.requestHeaders.forEach { (k, v) -> v.forEach { c.addRequestProperty(k, it) } }
        if (body.isNotEmpty()) { c.doOutput = true; c.outputStream.use { it.write(body) } }
        val code = c.responseCode
        c.contentType?.let { ex.responseHeaders.add("Content-Type", it) }
        ex.sendResponseHeaders(code, 0)
        ex.responseBody.use { o ->
            (if (code < 400) c.inputStream else c.errorStream)?.use { i ->
                val b = ByteArray(8192)
                while (true) { val n = i.read(b); if (n < 0) break; o.write(b, 0, n); o.flush() }
            }
        }
    }
}

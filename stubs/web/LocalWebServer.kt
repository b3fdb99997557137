package stubs.web

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress

/**
 * Stand-in for the outside web servers the browser reaches (web pages, the ad-block filter lists,
 * files to download): serves the files of one folder over HTTP on this machine, with their length,
 * so pages load, lists download and downloads show progress for real. Unknown paths get 404.
 */
class LocalWebServer(private val root: File) : Closeable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Base URL, e.g. http://127.0.0.1:40123 (a free port). */
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val f = File(root, ex.requestURI.path.removePrefix("/"))
            if (f.isFile && f.canonicalPath.startsWith(root.canonicalPath)) {
                val type = when (f.extension) {
                    "html" -> "text/html"; "js" -> "application/javascript"; "css" -> "text/css"
                    "apk" -> "application/vnd.android.package-archive"; else -> "text/plain"
                }
                ex.responseHeaders.add("Content-Type", type)
                ex.sendResponseHeaders(200, f.length())
                ex.responseBody.use { o -> f.inputStream().use { it.copyTo(o) } }
            } else ex.sendResponseHeaders(404, -1)
            ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

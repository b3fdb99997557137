// Stand-in for the online sound libraries Lightning searches for real recordings (the real ones
// can't be reached from here), on the loopback address. It holds the recordings it is given, each
// under one source, and finds those whose title or description holds a word of the query. Each
// recording's audio is a short tone (a WAV file). All three sources share one address
// (base_nasa, base_commons and base_archive = base):
// - NASA: GET /search?q= (collection.items with data[0].nasa_id/title/description and an href to the
//   file list); GET /asset/<id>/collection.json (the list of file URLs).
// - Wikimedia Commons: GET /w/api.php?gsrsearch=<q> filetype:audio (query.pages with title and
//   imageinfo[0].url).
// - Internet Archive: GET /advancedsearch.php?q=(<q>) AND mediatype:audio (response.docs with
//   identifier/title/description); GET /metadata/<id>/files (result[].name).
// - Audio: GET /asset/<id>/<file> and /download/<id>/<file>.
package stubs.lightning

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin

class SoundStandIn(private vararg val library: Recording) : AutoCloseable {

    /** One recording; [source] is "nasa", "commons" or "archive". */
    data class Recording(val source: String, val title: String, val what: String) {
        val id get() = title.lowercase().replace(Regex("[^a-z0-9]+"), "_")
    }

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val base: String get() = "http://${http.address.hostString}:${http.address.port}"

    /** Each request's path, in order. */
    val served = CopyOnWriteArrayList<String>()

    init {
        on("/search") { ex -> send(ex, JsonObject().apply { add("collection", JsonObject().apply {
            add("items", JsonArray().apply { find("nasa", param(ex, "q")).forEach { r -> add(JsonObject().apply {
                addProperty("href", "$base/asset/${r.id}/collection.json")
                add("data", JsonArray().apply { add(JsonObject().apply {
                    addProperty("nasa_id", r.id); addProperty("title", r.title); addProperty("description", r.what) }) })
            }) } })
        }) }) }
        on("/w/api.php") { ex -> send(ex, JsonObject().apply { add("query", JsonObject().apply {
            add("pages", JsonObject().apply { find("commons", param(ex, "gsrsearch").removeSuffix(" filetype:audio")).forEach { r ->
                add(r.id, JsonObject().apply {
                    addProperty("title", "File:${r.title}.wav")
                    add("imageinfo", JsonArray().apply { add(JsonObject().apply { addProperty("url", "$base/asset/${r.id}/${r.id}.wav") }) })
                })
            } })
        }) }) }
        on("/advancedsearch.php") { ex -> send(ex, JsonObject().apply { add("response", JsonObject().apply {
            add("docs", JsonArray().apply { find("archive", param(ex, "q").substringAfter('(').substringBeforeLast(')')).forEach { r ->
                add(JsonObject().apply { addProperty("identifier", r.id); addProperty("title", r.title); addProperty("description", r.what) })
            } })
        }) }) }
        on("/metadata/") { ex -> send(ex, JsonObject().apply { add("result", JsonArray().apply {
            add(JsonObject().apply { addProperty("name", ex.requestURI.path.split('/')[2] + ".mp3") }) }) }) }
        on("/asset/") { ex ->
            val id = ex.requestURI.path.split('/')[2]
            if (ex.requestURI.path.endsWith("/collection.json")) send(ex, JsonArray().apply { add("$base/asset/$id/$id~orig.wav") })
            else audio(ex)
        }
        on("/download/") { ex -> audio(ex) }
        http.start()
    }

    private fun on(path: String, answer: (HttpExchange) -> Unit) =
        http.createContext(path) { ex -> served += ex.requestURI.path; answer(ex) }

    /** The recordings of [source] with a word of [q] in their title or description. */
    private fun find(source: String, q: String): List<Recording> {
        val words = q.lowercase().split(Regex("\\W+")).filter { it.length > 1 }
        return library.filter { r -> r.source == source && words.any { r.title.lowercase().contains(it) || r.what.lowercase().contains(it) } }
    }

    private fun param(ex: HttpExchange, name: String): String {
        return ex.requestURI.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }
            .firstOrNull { it[0] == name }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty()
    }

    /** Half a second of a 440 Hz tone, 16-bit mono WAV at 8 kHz. */
    private fun audio(ex: HttpExchange) {
        val n = 4000
        val out = ByteArrayOutputStream()
        fun le(v: Int, bytes: Int) = repeat(bytes) { out.write(v shr (8 * it)) }
        out.write("RIFF".toByteArray()); le(36 + n * 2, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(8000, 4); le(16000, 4); le(2, 2); le(16, 2)
        out.write("data".toByteArray()); le(n * 2, 4)
        for (i in 0 until n) le((8000 * sin(2 * PI * 440 * i / 8000)).toInt(), 2)
        val b = out.toByteArray()
        ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
    }

    private fun send(ex: HttpExchange, body: Any) {
        val b = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
    }

    override fun close() = http.stop(0)
}

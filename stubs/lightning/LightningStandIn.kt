// Stand-in for the remote AI services Lightning's voice chat and Live talk to (the real ones can't
// be reached from here), on the loopback address, for the tests of lightning/chat and lightning/live:
// - GET {base}/models lists the models it answers as (models), OpenAI-style; a wrong key gets 401.
// - POST {base}/chat/completions, OpenAI-style, streamed as server-sent events when the request asks
//   for "stream". A wrong Bearer key gets 401. The reply is worked out from the messages: a user line
//   that names a declared tool ("get time date" for get_time_date) gets a call of that tool, a tool
//   result gets "Done: <result>", anything else "You said <line>. That is all." A tool with no
//   function (Groq's {"type":"browser_search"}) is passed over.
// - POST {geminiBase}/models/<model>:generateContent (and :streamGenerateContent, one SSE event),
//   Gemini-style, key in x-goog-api-key (a wrong one gets 400 "API key not valid"). The same rule
//   for the reply (a functionCall, "Done: <response>" after a functionResponse, else "You said");
//   when the googleSearch tool is asked for, the candidate names one source: this server's search
//   address for the question.
// - The Gemini Live BidiGenerateContent socket as plain ws (liveUrl + key). A wrong key closes it
//   with 1008. The setup is answered with setupComplete; once 200 ms of mic audio has come in, the
//   turn is answered with that audio played back, its transcripts, and a call of a declared tool
//   (liveTool when the setup declares it, else the first that needs no arguments); the tool's
//   response ends the turn.
// - GET {geminiBase}/models lists the models it answers as (models), Gemini-style, each able to
//   generateContent; the same key check as its other Gemini calls.
// - GET {searchBase}<query>: a web search results page in DuckDuckGo's HTML shape, for the web_search
//   tool (base_search = searchBase). It lists the pages it was given (pages) that hold any of the
//   query's words, those holding most first, each address wrapped as /l/?uddg=<encoded address>; a
//   query that matches none gets a page with no results.
package stubs.lightning

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class LightningStandIn(private val key: String, private val liveTool: String = "", val models: List<String> = listOf("standin-chat"),
                       private val pages: List<Page> = emptyList()) : AutoCloseable {

    /** A page the search stand-in can find. */
    data class Page(val title: String, val url: String, val text: String)

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val ws = ServerSocket(0, 8, InetAddress.getLoopbackAddress())

    /** The base address for the chat provider's base-URL setting. */
    val base: String get() = "http://${http.address.hostString}:${http.address.port}/v1"
    /** The base address for the Gemini provider's base-URL setting. */
    val geminiBase: String get() = "http://${http.address.hostString}:${http.address.port}/v1beta"
    /** The web search address for the `base_search` setting; the app appends the query. */
    val searchBase: String get() = "http://${http.address.hostString}:${http.address.port}/html/?q="
    /** The Live address for the `live_url` setting; the app appends the key. */
    val liveUrl: String get() = "ws://${ws.inetAddress.hostAddress}:${ws.localPort}/ws?key="

    /** Every chat request body and every Live message received, in order. */
    val chatIn = CopyOnWriteArrayList<JsonObject>()
    val geminiIn = CopyOnWriteArrayList<JsonObject>()
    val liveIn = CopyOnWriteArrayList<JsonObject>()

    init {
        http.createContext("/v1/chat/completions") { ex -> chat(ex) }
        http.createContext("/v1beta/models/") { ex -> gemini(ex) }
        http.createContext("/v1beta/models") { ex -> if (geminiKeyOk(ex)) send(ex, JsonObject().apply {
            add("models", JsonArray().apply { models.forEach { m -> add(JsonObject().apply {
                addProperty("name", "models/$m"); add("supportedGenerationMethods", JsonArray().apply { add("generateContent"); add("countTokens") })
            }) } }) }.toString()) }
        http.createContext("/html/") { ex -> search(ex) }
        http.createContext("/v1/models") { ex -> if (keyOk(ex)) send(ex, JsonObject().apply {
            add("data", JsonArray().apply { models.forEach { m -> add(JsonObject().apply { addProperty("id", m) }) } }) }.toString()) }
        http.start()
        Thread({ while (!ws.isClosed) try { val s = ws.accept(); Thread({ live(s) }, "standin-live").start() } catch (_: Exception) { } },
            "standin-accept").apply { isDaemon = true }.start()
    }

    override fun close() { http.stop(0); ws.close() }

    // ---- chat/completions ----

    private fun keyOk(ex: HttpExchange): Boolean {
        if (ex.requestHeaders.getFirst("Authorization") == "Bearer $key") return true
        val b = """{"error":{"message":"Incorrect API key provided"}}""".toByteArray()
        ex.sendResponseHeaders(401, b.size.toLong()); ex.responseBody.use { it.write(b) }; return false
    }

    private fun send(ex: HttpExchange, json: String, type: String = "application/json") {
        val b = json.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
    }

    private fun chat(ex: HttpExchange) {
        if (!keyOk(ex)) return
        val req = JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
        chatIn.add(req)
        val last = req.getAsJsonArray("messages").last().asJsonObject
        val text = last.get("content")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        val tools = req.getAsJsonArray("tools")?.mapNotNull { it.asJsonObject.getAsJsonObject("function")?.get("name")?.asString }.orEmpty()
        val call = tools.firstOrNull { last.get("role").asString == "user" && text.lowercase().contains(it.replace('_', ' ')) }
        val reply = when {
            call != null -> null
            last.get("role").asString == "tool" -> "Done: ${text.take(60)}"
            else -> "You said $text. That is all."
        }
        val model = req.get("model").asString
        if (req.get("stream")?.asBoolean != true) {
            val msg = JsonObject().apply { addProperty("role", "assistant"); addProperty("content", reply); call?.let { add("tool_calls", calls(it)) } }
            send(ex, JsonObject().apply { addProperty("model", model); add("choices", JsonArray().apply { add(JsonObject().apply { add("message", msg) }) }) }.toString())
            return
        }
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { o ->
            fun event(delta: JsonObject) {
                val chunk = JsonObject().apply { addProperty("model", model); add("choices", JsonArray().apply { add(JsonObject().apply { add("delta", delta) }) }) }
                o.write("data: $chunk\n\n".toByteArray()); o.flush()
            }
            if (call != null) event(JsonObject().apply { add("tool_calls", calls(call).indexed()) })
            else reply!!.split(Regex("(?<= )")).forEach { w -> event(JsonObject().apply { addProperty("content", w) }); Thread.sleep(5) }
            o.write("data: [DONE]\n\n".toByteArray())
        }
    }

    // ---- Gemini generateContent ----

    private fun geminiKeyOk(ex: HttpExchange): Boolean {
        if (ex.requestHeaders.getFirst("x-goog-api-key") == key) return true
        val b = """{"error":{"code":400,"message":"API key not valid. Please pass a valid API key."}}""".toByteArray()
        ex.sendResponseHeaders(400, b.size.toLong()); ex.responseBody.use { it.write(b) }; return false
    }

    private fun gemini(ex: HttpExchange) {
        if (!geminiKeyOk(ex)) return
        val req = JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
        geminiIn.add(req)
        val (model, verb) = ex.requestURI.path.substringAfterLast('/').split(':')
        val part = req.getAsJsonArray("contents").last().asJsonObject.getAsJsonArray("parts").last().asJsonObject
        val text = part.get("text")?.asString.orEmpty()
        val tools = req.getAsJsonArray("tools")?.map { it.asJsonObject }.orEmpty()
        val call = tools.flatMap { t -> t.getAsJsonArray("functionDeclarations")?.map { it.asJsonObject.get("name").asString }.orEmpty() }
            .firstOrNull { text.isNotEmpty() && text.lowercase().contains(it.replace('_', ' ')) }
        val out = JsonObject().apply {
            if (call != null) add("functionCall", JsonObject().apply { addProperty("name", call); add("args", JsonObject()) })
            else addProperty("text", part.getAsJsonObject("functionResponse")?.let { "Done: ${it.get("response").toString().take(60)}" }
                ?: "You said $text. That is all.")
        }
        val cand = JsonObject().apply {
            add("content", JsonObject().apply { addProperty("role", "model"); add("parts", JsonArray().apply { add(out) }) })
            addProperty("finishReason", "STOP")
            if (tools.any { it.has("googleSearch") }) add("groundingMetadata", JsonObject().apply {
                add("groundingChunks", JsonArray().apply { add(JsonObject().apply { add("web", JsonObject().apply {
                    addProperty("uri", "$geminiBase/search?q=" + java.net.URLEncoder.encode(text, "UTF-8")); addProperty("title", "Stand-in search")
                }) }) })
            })
        }
        val body = JsonObject().apply { add("candidates", JsonArray().apply { add(cand) }); addProperty("modelVersion", model) }.toString()
        if (verb != "streamGenerateContent") return send(ex, body)
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { it.write("data: $body\n\n".toByteArray()) }
    }

    // ---- web search ----

    private fun search(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("q=") }
            ?.let { URLDecoder.decode(it.substring(2), "UTF-8") }.orEmpty()
        val words = q.lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }
        val hits = pages.map { p -> p to words.count { "${p.title} ${p.text}".lowercase().contains(it) } }
            .filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
        fun esc(t: String) = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        send(ex, hits.joinToString("\n", "<html><body><div id=\"links\">\n", "\n</div></body></html>") { p ->
            val href = "/l/?uddg=${URLEncoder.encode(p.url, "UTF-8")}&amp;rut=${p.url.hashCode()}"
            "<div class=\"result\"><h2><a rel=\"nofollow\" class=\"result__a\" href=\"$href\">${esc(p.title)}</a></h2>" +
                "<a class=\"result__snippet\" href=\"$href\">${esc(p.text)}</a></div>"
        }, "text/html; charset=utf-8")
    }

    private fun calls(name: String) = JsonArray().apply {
        add(JsonObject().apply {
            addProperty("id", "call_1"); addProperty("type", "function")
            add("function", JsonObject().apply { addProperty("name", name); addProperty("arguments", "{}") })
        })
    }

    private fun JsonArray.indexed() = apply { forEachIndexed { i, e -> e.asJsonObject.addProperty("index", i) } }

    // ---- Live socket ----

    private fun live(s: Socket) = s.use {
        val input = DataInputStream(s.getInputStream().buffered())
        val head = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
        val out = s.getOutputStream()
        val wsKey = head.firstOrNull { it.startsWith("Sec-WebSocket-Key:", true) }?.substringAfter(':')?.trim().orEmpty()
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((wsKey + "258EAFA5-E914-47DA-95CA-C5AB0DC11B65").toByteArray()))
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray()); out.flush()
        if (!head.first().contains("key=$key ")) return close(out, 1008)
        var tools = emptyList<JsonObject>()
        val audio = ByteArrayOutputStream()
        var answered = false
        while (true) {
            val m = frame(input) ?: return
            val o = JsonParser.parseString(m).asJsonObject
            liveIn.add(o)
            o.getAsJsonObject("setup")?.let { su ->
                tools = su.getAsJsonArray("tools").flatMap { t -> t.asJsonObject.getAsJsonArray("functionDeclarations")?.map { it.asJsonObject }.orEmpty() }
                send(out, """{"setupComplete":{}}""")
            }
            o.getAsJsonObject("realtimeInput")?.getAsJsonObject("audio")?.let { a ->
                audio.write(Base64.getDecoder().decode(a.get("data").asString))
                if (!answered && audio.size() >= 6400) {
                    answered = true
                    val heard = audio.toByteArray()
                    val call = tools.firstOrNull { it.get("name").asString == liveTool }
                        ?: tools.first { (it.getAsJsonObject("parameters")?.getAsJsonArray("required")?.size() ?: 0) == 0 }
                    send(out, JsonObject().apply { add("serverContent", JsonObject().apply {
                        add("inputTranscription", JsonObject().apply { addProperty("text", "${heard.size / 32} ms of audio") })
                        add("outputTranscription", JsonObject().apply { addProperty("text", "Playing back what you said.") })
                        add("modelTurn", JsonObject().apply { add("parts", JsonArray().apply { add(JsonObject().apply {
                            add("inlineData", JsonObject().apply {
                                addProperty("mimeType", "audio/pcm;rate=24000")
                                addProperty("data", Base64.getEncoder().encodeToString(heard))
                            })
                        }) }) })
                    }) }.toString())
                    send(out, JsonObject().apply { add("toolCall", JsonObject().apply { add("functionCalls", JsonArray().apply {
                        add(JsonObject().apply { addProperty("id", "fc_1"); addProperty("name", call.get("name").asString); add("args", JsonObject()) })
                    }) }) }.toString())
                }
            }
            o.getAsJsonObject("toolResponse")?.let { r ->
                val res = r.getAsJsonArray("functionResponses").first().asJsonObject.getAsJsonObject("response")
                send(out, JsonObject().apply { add("serverContent", JsonObject().apply {
                    add("outputTranscription", JsonObject().apply { addProperty("text", "Done: " + (res.get("result") ?: res.get("error"))?.asString) })
                    addProperty("turnComplete", true)
                }) }.toString())
            }
        }
    }

    private fun readLine(i: DataInputStream): String {
        val b = StringBuilder()
        while (true) { val c = i.read(); if (c < 0 || c == '\n'.code) break; if (c != '\r'.code) b.append(c.toChar()) }
        return b.toString()
    }

    /** One client message (masked frames, continuations joined); null when the socket closes. */
    private fun frame(i: DataInputStream): String? {
        val msg = ByteArrayOutputStream()
        try {
            while (true) {
                val b0 = i.readUnsignedByte(); val b1 = i.readUnsignedByte()
                var len = (b1 and 0x7f).toLong()
                if (len == 126L) len = i.readUnsignedShort().toLong() else if (len == 127L) len = i.readLong()
                val mask = ByteArray(4).also { if (b1 and 0x80 != 0) i.readFully(it) }
                val data = ByteArray(len.toInt()).also { i.readFully(it) }
                for (k in data.indices) data[k] = (data[k].toInt() xor mask[k % 4].toInt()).toByte()
                when (b0 and 0x0f) {
                    0x8 -> return null
                    0x0, 0x1, 0x2 -> { msg.write(data); if (b0 and 0x80 != 0) return msg.toString("UTF-8") }
                }
            }
        } catch (_: Exception) { return null }
    }

    @Synchronized private fun send(o: OutputStream, text: String) {
        val b = text.toByteArray()
        o.write(0x81)
        when {
            b.size < 126 -> o.write(b.size)
            b.size < 65536 -> { o.write(126); o.write(b.size shr 8); o.write(b.size and 0xff) }
            else -> { o.write(127); for (k in 7 downTo 0) o.write(((b.size.toLong() shr (8 * k)) and 0xff).toInt()) }
        }
        o.write(b); o.flush()
    }

    private fun close(o: OutputStream, code: Int) { o.write(byteArrayOf(0x88.toByte(), 2, (code shr 8).toByte(), code.toByte())); o.flush() }
}

// Stand-in for a remote OpenAI-compatible AI service, for the tests of the AI rule assistant (the
// real providers can't be reached from here). It answers GET {base}/models and
// POST {base}/chat/completions on the loopback address in the shapes ai/AiClient sends and parses.
// Every answer is worked out from the request: a wrong Bearer key or an unknown model is refused
// the way the providers refuse them, and a chat reply is a rule built from the last user message,
// with the trigger and action whose names share the most words with it, taken from the lists the
// app's system prompt (ai/AiSchema) sends; without such a prompt the reply is the prompt's last word.
package stubs.ai

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class AiStandIn(private val key: String, private val models: List<String>) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base address to give the app's base-URL setting. */
    val base: String get() = "http://${server.address.hostString}:${server.address.port}/v1"

    init {
        server.createContext("/v1/models") { ex -> if (authorized(ex)) models(ex) }
        server.createContext("/v1/chat/completions") { ex -> if (authorized(ex)) chat(ex) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun send(ex: HttpExchange, code: Int, body: JsonObject) {
        val b = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    private fun error(ex: HttpExchange, code: Int, message: String) =
        send(ex, code, JsonObject().apply { add("error", JsonObject().apply { addProperty("message", message) }) })

    private fun authorized(ex: HttpExchange): Boolean {
        if (ex.requestHeaders.getFirst("Authorization") == "Bearer $key") return true
        error(ex, 401, "Incorrect API key provided")
        return false
    }

    private fun models(ex: HttpExchange) = send(ex, 200, JsonObject().apply {
        add("data", JsonArray().apply { models.forEach { m -> add(JsonObject().apply { addProperty("id", "models/$m") }) } })
    })

    private fun chat(ex: HttpExchange) {
        val req = JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
        val model = req.get("model")?.asString.orEmpty()
        if (model !in models) return error(ex, 404, "The model `$model` does not exist")
        val messages = req.getAsJsonArray("messages").map { it.asJsonObject }
        val system = messages.filter { it.get("role").asString == "system" }.joinToString("\n") { it.get("content").asString }
        val user = messages.last { it.get("role").asString == "user" }.get("content").asString
        val triggers = listAfter(system, "TRIGGER values:")
        val actions = listAfter(system, "ACTION_TYPE values and fields:")
        val content = if (triggers.isEmpty() || actions.isEmpty()) user.trim().split(Regex("\\W+")).last { it.isNotEmpty() }
        else JsonObject().apply {
            addProperty("name", user.take(60))
            addProperty("trigger", closest(triggers, user))
            addProperty("enabled", true)
            add("actions", JsonArray().apply { add(JsonObject().apply { addProperty("type", closest(actions, user)) }) })
        }.toString()
        send(ex, 200, JsonObject().apply {
            addProperty("model", model)
            add("choices", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("index", 0)
                    add("message", JsonObject().apply { addProperty("role", "assistant"); addProperty("content", content) })
                })
            })
        })
    }

    /** The names listed as "- NAME" (or "- NAME: …") lines under [heading], up to the next blank line. */
    private fun listAfter(text: String, heading: String): List<String> =
        text.substringAfter(heading, "").lineSequence().drop(1).takeWhile { it.isNotBlank() }
            .filter { it.startsWith("- ") }.map { it.removePrefix("- ").substringBefore(':').trim() }.toList()

    /** The name sharing the most words with [text]; of equals, the one with fewest other words. */
    private fun closest(names: List<String>, text: String): String {
        val words = text.lowercase().split(Regex("\\W+")).toSet()
        return names.maxBy { n ->
            val parts = n.lowercase().split('_')
            parts.count { it in words } * 10 - parts.count { it !in words }
        }
    }
}

/*
 * Builds Gson objects for a role-tagged conversation: single-text user and model turns, a user
 * turn that returns function results, and small ok/fail status objects.
 */
package com.privarix.app.lightning

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Builds content-turn JSON objects (a role plus a list of parts) and the ok/fail result objects.
 */
object Lt {
    fun user(text: String): JsonObject = JsonObject().apply {
        addProperty("role", "user")
        add("parts", JsonArray().apply { add(JsonObject().apply { addProperty("text", text) }) })
    }

    fun model(text: String): JsonObject = JsonObject().apply {
        addProperty("role", "model")
        add("parts", JsonArray().apply { add(JsonObject().apply { addProperty("text", text) }) })
    }

    /** One user turn carrying one `functionResponse` part per [results] entry. */
    fun functionResponses(results: List<Pair<LtCall, JsonObject>>): JsonObject = JsonObject().apply {
        addProperty("role", "user")
        add("parts", JsonArray().apply {
            // Parts follow the order of results; an empty list gives an empty parts array.
            results.forEach { (c, r) ->
                add(JsonObject().apply {
                    add("functionResponse", JsonObject().apply {
                        addProperty("name", c.name)
                        // A null id omits the key instead of writing JSON null.
                        c.id?.let { addProperty("id", it) }
                        add("response", r)
                    })
                })
            }
        })
    }

    /**
     * Success puts the message under "result" and adds "data" only when it is given.
     */
    fun ok(message: String, data: JsonElement? = null): JsonObject =
        JsonObject().apply { addProperty("ok", true); addProperty("result", message); data?.let { add("data", it) } }

    /**
     * Failure puts the message under "error" and carries no data.
     */
    fun fail(message: String): JsonObject =
        JsonObject().apply { addProperty("ok", false); addProperty("error", message) }
}

/*
 * Runs a chat turn against a /responses endpoint, executing the function calls the model asks for
 * and looping until it returns plain text. answer() appends the user turn to history, trims old
 * turns, then alternates post() and parse(). Each output item is appended to history, and the
 * calls it carries are answered with function_call_output entries. post() builds the body, waits,
 * drops rejected knobs or moves down the model list, remembering per model in quirks what was
 * refused. quirks and searchOffUntil live as long as the instance; clear() leaves both untouched.
 */
package com.privarix.app.lightning

import android.util.Log
import com.privarix.app.roles.assist.AssistLog
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException

// Chat over the Responses API, with optional web search. Reasoning items and
// function calls are kept between turns.
class LtResponsesBrain(
    private val base: () -> String,
    private val models: () -> List<String>,   // primary first, each fallback one step down
    private val key: () -> String,
    private val system: () -> String,
    private val exec: suspend (LtCall) -> JsonObject,
    private val confirm: suspend (LtCall) -> Boolean,
    private val http: (String, String, Map<String, String>, String) -> LtHttp.Resp = LtHttp::request,
    private val maxRounds: Int = 4,
    private val maxTurns: Int = 8,
    private val now: () -> Long = System::currentTimeMillis,
) : LtChat {

    /**
     * Conversation sent as input on every post: user messages, raw output items and call outputs,
     * in order.
     */
    private val history = mutableListOf<JsonObject>()
    /**
     * Index into history where each user turn begins, so whole turns can be dropped from the
     * front.
     */
    private val turnStarts = mutableListOf<Int>()
    /**
     * Epoch milliseconds before which web search is not requested again.
     */
    private var searchOffUntil = 0L
    // Knobs the API turned out not to accept, learned from the 400 body and
    // never asked again for that model.
    private val quirks = mutableMapOf<String, MutableSet<String>>()
    /**
     * Model name reported in the response body, or the name that was posted if the body has none.
     */
    override var lastModel: String = ""
        private set

    override fun clear() { history.clear(); turnStarts.clear() }

    /**
     * Web search comes first if requested, then one function entry per LtTools definition; each
     * definition needs string name and description fields.
     */
    fun tools(search: Boolean): JsonArray {
        val out = JsonArray()
        if (search) out.add(JsonObject().apply { addProperty("type", "web_search") })
        val defs = LtTools.functions()
        for (f in defs) {
            out.add(JsonObject().apply {
                addProperty("type", "function")
                addProperty("name", f["name"].asString)
                addProperty("description", f["description"].asString)
                // Missing parameters become an empty object schema.
                add("parameters", f.getAsJsonObject("parameters")
                    ?: JsonObject().apply { addProperty("type", "object"); add("properties", JsonObject()) })
            })
        }
        return out
    }

    // POST /responses with bounded repair: 429 waits and retries, 400 drops
    // whatever knob the body named, a gone model moves down the model ladder.
    // Throws LtError otherwise. Returns (json, model-used, search-used).
    fun post(input: JsonArray, search: Boolean, withTools: Boolean = true,
             instructions: String = system()): Triple<JsonObject, String, Boolean> {
        // A blank key fails before any network call.
        val k = key(); if (k.isBlank()) throw LtError(LtError.Kind.NO_KEY)
        val b = base().trim().trimEnd('/'); if (!LtProviders.urlOk(b)) throw LtError(LtError.Kind.HTTP, "URL")
        var lastErr: LtError? = null
        // An empty model list still makes one attempt with model "".
        for (model in models().ifEmpty { listOf("") }) {
            val q = quirks.getOrPut(model) { mutableSetOf() }
            // dropped caps knob removal at three per model per call; em keeps the last error
            // message for the thrown error.
            var dropped = 0; var r: LtHttp.Resp; var em = ""
            while (true) {
                // wantSearch is returned so the caller can tell whether search was actually sent.
                val wantSearch = search && "no_search" !in q
                val body = JsonObject().apply {
                    addProperty("model", model)
                    if (instructions.isNotBlank()) addProperty("instructions", instructions)
                    add("input", input)
                    if (withTools) add("tools", tools(wantSearch))
                    addProperty("store", false)
                    // With store false the server keeps nothing, so encrypted reasoning is
                    // requested and later sent back through history.
                    if ("no_include" !in q) add("include", JsonArray().apply { add("reasoning.encrypted_content") })
                    if ("no_limit" !in q) addProperty("max_output_tokens", 2000)
                }
                if (LtStream.on) body.addProperty("stream", true)
                r = if (LtStream.on) LtStream.post(LtStream.Kind.RESPONSES, "$b/responses",
                    mapOf("Content-Type" to "application/json; charset=utf-8", "Authorization" to "Bearer $k"), body.toString())
                else
                    http("$b/responses", "POST", mapOf("Content-Type" to "application/json; charset=utf-8",
                         "Authorization" to "Bearer $k"), body.toString())
                // Success clears the waited flag so a later rate limit on this model may wait
                // again.
                if (r.code in 200..299) {
                    q.remove("waited")
                    // A body that does not parse to a JSON object counts as an empty answer.
                    val j = try { JsonParser.parseString(r.body).asJsonObject } catch (e: Exception) { null }
                        ?: throw LtError(LtError.Kind.EMPTY)
                    // The provider id is inferred from the base URL text and is only used to key
                    // LtNeg records.
                    val pid = when { b.contains("groq") -> "groq"; b.contains("openai") -> "openai"; else -> "api" }
                    LtNeg.modelOk(pid, model)
                    try { AssistLog.mark("llm_model=" + model) } catch (e: Exception) {}
                    return Triple(j, model, wantSearch)
                }
                em = LtHttp.errorMessage(r.body)
                // Only a 429 whose body says "rate limit" and carries a retry hint qualifies, e.g.
                // 4500 ms gives 4.5 s and a 4800 ms sleep.
                val waitS = if (r.code == 429 && r.body.lowercase().contains("rate limit"))
                    LtProviders.retryAfterMs(r.body)?.let { it / 1000.0 } else null
                // Waits at most once in a row; a hint over 12 s skips waiting. Thread.sleep blocks
                // the calling thread.
                if (waitS != null && waitS <= 12.0 && "waited" !in q) {
                    q.add("waited"); Thread.sleep((waitS * 1000).toLong() + 300)
                    continue     // wait, then retry the same request once
                }
                q.remove("waited")
                // Shape errors name the knob the API wants gone - drop exactly that,
                // one at a time.
                if (r.code != 400 || dropped >= 3) break
                val lower = em.lowercase()
                // The first matching knob not yet learned wins, e.g. a 400 mentioning "web search"
                // adds no_search and the retry omits the search tool.
                val knob = when {
                    ("web_search" in lower || "web search" in lower) && "no_search" !in q -> "no_search"
                    ("include" in lower || "encrypted" in lower) && "no_include" !in q -> "no_include"
                    "max_output_tokens" in lower && "no_limit" !in q -> "no_limit"
                    else -> null
                }
                // A 400 naming no known knob goes to error handling.
                if (knob == null) break
                q.add(knob); dropped++
            }
            // Auth failures end the call at once without trying other models.
            if (r.code == 401 || r.code == 403) throw LtError(LtError.Kind.KEY, r.code.toString())
            var err = if (r.code == 429) LtError(LtError.Kind.QUOTA, "429 $em") else LtError(LtError.Kind.HTTP, "${r.code} $em")
            Log.w("Lightning", "responses $model HTTP ${r.code} ${err.kind}")
            // The error finally thrown is whichever LtErrPick.pick keeps from the previous and
            // current ones.
            err = LtErrPick.pick(lastErr, err)
            lastErr = err
            // Gone for good: 404, or 400 model_not_found
            val gone = r.code == 404 || (r.code == 400 && Regex("(?i)model_not_found|does not exist").containsMatchIn(em))
            // Negative-cache the model so a later session does not start from it.
            if (gone) {
                val pid = when { b.contains("groq") -> "groq"; b.contains("openai") -> "openai"; else -> "api" }
                LtNeg.modelFail(pid, model, "HTTP ${r.code}")
                LtUsage.add("chat", "llm_fallback responses from=" + model + " code=" + r.code)
                try { AssistLog.mark("llm_fallback from=$model why=${r.code}") } catch (e: Exception) {}
            } else if (r.code !in setOf(429, 500, 502, 503)) {
                throw err
            }
            // next model down the ladder
        }
        throw lastErr ?: LtError(LtError.Kind.EMPTY)
    }

    /**
     * items holds the raw output items so answer() can append them to history.
     */
    data class Out(val text: String, val calls: List<LtCall>, val sources: List<LtSource>,
                   val searched: Boolean, val items: List<JsonObject>)

    fun parse(o: JsonObject): Out {
        val items = o.getAsJsonArray("output")?.mapNotNull { it as? JsonObject } ?: emptyList()
        val text = StringBuilder(); val sources = mutableListOf<LtSource>()
        val calls = mutableListOf<LtCall>(); var searched = false
        for (it in items) {
            when (it["type"]?.asString) {
                "message" -> it.getAsJsonArray("content")?.forEach { c ->
                    val co = c.asJsonObject
                    if (co["type"]?.asString == "output_text") {
                        text.append(co["text"]?.asString ?: "")
                        co.getAsJsonArray("annotations")?.forEach { a ->
                            val ao = a.asJsonObject
                            if (ao["type"]?.asString == "url_citation") {
                                // Citations without a url are skipped; a blank title falls back to
                                // the url as label.
                                val u = ao["url"]?.asString ?: return@forEach
                                val title = ao["title"]?.asString
                                sources.add(LtSource(if (title.isNullOrBlank()) u else title, u.replace("?utm_source=openai","").replace("&utm_source=openai","")))
                            }
                        }
                    }
                }
                "function_call" -> {
                    // Missing or malformed arguments become an empty object instead of failing the
                    // parse.
                    var args = JsonObject(); try { args = JsonParser.parseString(it["arguments"]?.asString ?: "{}").asJsonObject } catch (e: Exception) {}
                    // call_id may be null; result() then uses the name as the id.
                    calls.add(LtCall(it["name"]?.asString ?: "", args, it["call_id"]?.asString))
                }
                "web_search_call" -> searched = true
            }
        }
        /**
         * Sources are deduplicated by uri and capped at five.
         */
        return Out(text.toString().trim(), calls, sources.distinctBy { it.uri }.take(5), searched, items)
    }

    override suspend fun answer(text: String, search: Boolean, cancelledText: String): LtAnswer {
        // Drops the oldest turn and shifts the offsets down, e.g. turnStarts [0,3,7] with maxTurns
        // 3 removes three items and becomes [0,4].
        while (turnStarts.size >= maxTurns) {
            val cut = turnStarts[1]; repeat(cut) { history.removeAt(0) }
            turnStarts.removeAt(0); for (i in turnStarts.indices) turnStarts[i] -= cut
        }
        turnStarts.add(history.size)
        history.add(JsonObject().apply { addProperty("role", "user"); addProperty("content", text) })
        // During the search cooldown a search request is sent without search.
        val canSearch = search && now() >= searchOffUntil
        // Tools are sent only if the question should search or may run an action.
        val needTools = search || LtVoiceFast.needsTools(text)
        var rounds = 0; var searched = false; var lastNote = ""
        val allSources = mutableListOf<LtSource>()
        while (true) {
            val input = JsonArray().apply { history.forEach { add(it) } }
            // Search is only offered on the first round; once calls have run, tools are always
            // sent again.
            val (o, usedModel, wasSearch) = post(input, canSearch && rounds == 0, needTools || rounds > 0)
            // Search was asked for but post dropped it, so it is not requested for 600000 ms, ten
            // minutes.
            if (canSearch && rounds == 0 && !wasSearch) { searchOffUntil = now() + 600_000; lastNote = "web_search not available" }
            lastModel = o["model"]?.asString ?: usedModel
            val out = parse(o)
            searched = searched || out.searched
            allSources.addAll(out.sources)
            for (item in out.items) history.add(item)      // reasoning items ride back with their calls
            // When maxRounds is reached, the last calls are not run but each gets a skipped
            // output, and the text so far is spoken.
            if (out.calls.isEmpty() || rounds >= maxRounds) {
                for (c in out.calls) history.add(result(c, Lt.fail("Skipped: round limit reached.")))
                // A blank spoken answer becomes an ellipsis.
                val spoken = LtText.speakable(out.text).ifBlank { "…" }
                return LtAnswer(spoken, allSources.distinctBy { it.uri }.take(5), lastModel, searched, lastNote)
            }
            rounds++
            for ((i, c) in out.calls.withIndex()) {
                // Calls are confirmed one at a time; earlier calls of the same round have already
                // run when a later one is declined.
                if (!confirm(c)) {
                    for (rest in out.calls.drop(i)) history.add(result(rest, Lt.fail(
                        if (rest === c) "The user said no. Nothing was done." else "Skipped: the user cancelled.")))
                    // The cancelled text is stored as the assistant reply so the next turn follows
                    // a complete exchange.
                    history.add(JsonObject().apply { addProperty("role", "assistant"); addProperty("content", cancelledText) })
                    return LtAnswer(cancelledText, emptyList(), lastModel)
                }
                // On CancellationException the open calls get an output, then it is rethrown so
                // coroutine cancellation still propagates. Any other failure becomes a fail result
                // the model can see.
                val r = try { exec(c) } catch (e: CancellationException) {
                    for (rest in out.calls.drop(i)) history.add(result(rest, Lt.fail("Skipped: the user cancelled.")))
                    throw e
                } catch (e: Exception) { Lt.fail(e.javaClass.simpleName) }
                history.add(result(c, r))
            }
        }
    }

    /**
     * Wraps a tool result as a function_call_output whose output is the JSON text of the result.
     */
    private fun result(c: LtCall, r: JsonObject) = JsonObject().apply {
        addProperty("type", "function_call_output")
        addProperty("call_id", c.id ?: c.name)
        addProperty("output", r.toString())
    }
}

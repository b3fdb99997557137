package com.privarix.app.lightning

import android.util.Log
import com.privarix.app.roles.assist.AssistLog
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException

/**
 * OpenAI-compatible brain: chat/completions with a tools array, executed
 * tool rounds and a cap on kept turns - one engine, any provider.
 * A 413 with tools drops the tools block, retries and remembers the finding
 * per (url, model). Per model, the request builder carries a learned quirk
 * set; a 400 whose error message names a field teaches the matching quirk
 * and the request is sent again.
 */
class LtOpenAiBrain(
    private val base: () -> String,
    private val models: () -> List<String>,
    private val key: () -> String,
    private val system: () -> String,
    private val exec: suspend (LtCall) -> JsonObject,
    private val confirm: suspend (LtCall) -> Boolean,
    private val http: (String, String, Map<String, String>, String) -> LtHttp.Resp =
        LtHttp::request,
    private val maxRounds: Int = 4,
    private val maxTurns: Int = 8,
    private val newTokenField: Boolean = false,
    private val maxTokens: Int = 1500,
    private val searchTool: (String) -> JsonObject? = { null },
    private val extra: (String) -> Map<String, Any> = { emptyMap() },
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    /** max rate-limit wait per POST, total; a longer wait ends as QUOTA */
    private val maxWaitMs: Long = 20_000,
) : LtChat {
    private val history = mutableListOf<JsonObject>()
    private val quirks = mutableMapOf<String, MutableSet<String>>()
    /** history index where each turn starts - the cap counts turns, not messages */
    private val turnStarts = mutableListOf<Int>()
    override var lastModel = ""
        private set

    override fun clear() {
        history.clear()
        turnStarts.clear()
    }

    private fun msg(role: String, content: String) =
        JsonObject().apply {
            addProperty("role", role)
            addProperty("content", content)
        }

    /**
     * Try the models in order; 429 waits are honored up to maxWaitMs per POST.
     */
    fun post(messages: JsonArray, withTools: Boolean, serverTool: Boolean = false): Pair<JsonObject, String> {
        val k = key()
        // A blank key fails before any request is made.
        if (k.isBlank()) throw LtError(LtError.Kind.NO_KEY)
        val b = base().trim().trimEnd('/')
        if (!LtProviders.urlOk(b)) throw LtError(LtError.Kind.HTTP, "URL")
        var last: LtError? = null
        // An empty model list still sends one request, with "" as the model.
        for (m in models().ifEmpty { listOf("") }) {
            // quirks are kept per model, never per base URL; "mct" means
            // max_completion_tokens instead of max_tokens
            var q = quirks.getOrPut(m) { if (newTokenField) mutableSetOf("mct") else mutableSetOf() }
            // A 413 remembered for this base, model and key skips the tools before any request is
            // sent.
            if (withTools && "no_tools" !in q && LtNeg.noTools(b, m, k)) {
                q.add("no_tools")
                LtUsage.add("chat", "$m: tools skipped (cached 413)")
            }
            val tm = System.currentTimeMillis()
            var tries = 0
            // Groq: trim the prompt preventively down to a safe size
            var fit = if (b.contains("groq")) 14000 else 0
            var sent = if (fit > 0) LtFit.fit(messages, fit) else messages
            var r: LtHttp.Resp
            var waited = 0L
            while (true) {
                val st = if (serverTool) searchTool(m) else null
                val body = JsonObject().apply {
                    addProperty("model", m)
                    add("messages", sent)
                    if (st != null) {
                        // server tool: sent alone, without the function catalog
                        add("tools", JsonArray().apply { add(st) })
                    } else if (withTools && "no_tools" !in q) {
                        add("tools", LtTools.openAiTools())
                        addProperty("tool_choice", "auto")
                    }
                    if ("effort_none" in q) {
                        addProperty("reasoning_effort", "none")
                    } else if ("no_extra" !in q) {
                        extra(m).forEach { (k, v) ->
                            when (v) {
                                is Boolean -> addProperty(k, v)
                                is Number -> addProperty(k, v)
                                else -> addProperty(k, v.toString())
                            }
                        }
                    }
                    if ("no_limit" !in q) {
                        // one budget, written to whichever field the model accepts
                        addProperty(
                            if ("mct" in q) "max_completion_tokens" else "max_tokens",
                            maxTokens.coerceAtMost(LtVoiceFast.tokenBudget),
                        )
                    }
                    // the server tool is never combined with streaming
                    if (LtStream.on && st == null) addProperty("stream", true)
                }
                r = if (LtStream.on && st == null)
                    LtStream.post(LtStream.Kind.CHAT, "$b/chat/completions",
                        mapOf("Content-Type" to "application/json; charset=utf-8",
                            "Authorization" to "Bearer $k"), body.toString())
                else
                    http("$b/chat/completions", "POST",
                        mapOf("Content-Type" to "application/json; charset=utf-8",
                            "Authorization" to "Bearer $k"), body.toString())
                // rate limit: wait as the server asks, bounded by maxWaitMs per POST;
                // these waits are not counted as tries
                if (r.code == 429 && waited < maxWaitMs) {
                    val w = LtProviders.retryAfterMs(r.body)
                    if (w != null && waited + w <= maxWaitMs) {
                        // The budget check counts only the server's wait, but 250 ms is added to
                        // each sleep. With 20000 ms, waits of 9000 and 9000 both fit (9250 + 9000
                        // ≤ 20000) and sleep 18500 ms in total. A 429 without a readable wait goes
                        // straight to the error path.
                        waited += w + 250
                        sleep(w + 250)
                        continue
                    }
                }
                // 413 with tools: drop the tools block, retry right away and
                // remember the finding for this model
                if (r.code == 413 && withTools && "no_tools" !in q) {
                    // One tries counter is shared by the 413, too-large and 400 branches, so
                    // together they bound the retries for one model.
                    if (tries++ < 3) {
                        q.add("no_tools")
                        LtNeg.markNoTools(b, m, k)
                        Log.w("Lightning", "chat $m 413: tools dropped")
                        LtUsage.add("chat", "$m 413 token limit: tools dropped " +
                            "(${System.currentTimeMillis() - tm} ms, remembered)")
                        continue
                    }
                }
                // request too large: cut the prompt down and retry, keeping model and tools
                val tooBig = r.code == 413 || (r.code == 400 && LtFit.tooLong(LtHttp.errorMessage(r.body)))
                if (tooBig && (fit == 0 || fit > 3000) && tries++ < 4) {
                    // Cut sequence: 0, 14000, 7000, 3500, 3000. At 3000 no further cut is made.
                    // Groq already starts at 14000.
                    fit = if (fit == 0) 14000 else maxOf(3000, fit / 2)
                    sent = LtFit.fit(messages, fit)
                    LtUsage.add("chat", "$m ${r.code} too large: prompt cut to " +
                        "${LtFit.chars(sent)} chars, again")
                    continue
                }
                if (r.code == 400 && tries++ < 3) {
                    val em = LtHttp.errorMessage(r.body).lowercase()
                    // This error is not a key error, so answer() catches it and falls back to the
                    // normal request.
                    if (st != null) throw LtError(LtError.Kind.HTTP, "400 search")
                    // Only the first matching rule applies, and it teaches one quirk per retry.
                    // Order matters because a later rule relies on an earlier one already having
                    // failed. The token-field rules can switch mct on and off again, which the
                    // tries limit bounds.
                    if (("tool calling" in em || ("tools" in em && "not supported" in em)) &&
                        withTools && "no_tools" !in q) q.add("no_tools")
                    else if ("reasoning_effort" in em && extra(m).isNotEmpty() &&
                        "no_extra" !in q && "effort_none" !in q) q.add("no_extra")
                    else if ("include_reasoning" in em && "no_extra" !in q) q.add("no_extra")
                    else if ("max_tokens" in em && "mct" !in q) q.add("mct")
                    else if ("max_completion_tokens" in em && "mct" in q) q.remove("mct")
                    else if (("max_tokens" in em || "max_completion_tokens" in em) &&
                        "no_limit" !in q) q.add("no_limit")
                    else if ("reasoning_effort" in em && "effort_none" !in q &&
                        "function tools" in em) q.add("effort_none")
                    else if ("reasoning_effort" in em && "effort_none" in q)
                        q.remove("effort_none")
                    else break
                    continue
                }
                break
            }
            // only a 2xx with a message in "choices" counts as an answer;
            // anything else goes through the error path
            if (r.code in 200..299) {
                // A 2xx that cannot be parsed, or has no choices, throws EMPTY at once. It never
                // tries the next model.
                val msgObj = try {
                    JsonParser.parseString(r.body).asJsonObject
                        .getAsJsonArray("choices")?.firstOrNull()?.asJsonObject
                        ?.getAsJsonObject("message")
                } catch (e: Exception) { null }
                    ?: throw LtError(LtError.Kind.EMPTY)
                // Without a known provider name, the id is the host part between "://" and the
                // first '/'.
                val pid = if (b.contains("groq")) "groq"
                else if (b.contains("openai")) "openai"
                else try { b.substringAfter("://").substringBefore('/') } catch (e: Exception) { "api" }
                LtNeg.modelOk(pid, m)
                try { AssistLog.mark("llm_model=$m") } catch (e: Exception) {}
                return msgObj to m
            }
            // error kind only from the structured error message, not from the whole body
            val em = LtHttp.errorMessage(r.body)
            LtUsage.add("chat", "$m HTTP ${r.code} in ${System.currentTimeMillis() - tm} ms: ${em.take(120)}")
            if (r.code == 401 || r.code == 403) throw LtError(LtError.Kind.KEY, r.code.toString())
            val err = when (r.code) {
                429 -> LtError(LtError.Kind.QUOTA, "429 $em")
                else -> LtError(LtError.Kind.HTTP, "${r.code} $em")
            }
            Log.w("Lightning", "chat $m HTTP ${r.code} ${err.kind}")
            last = LtErrPick.pick(last, err)
            // 404, or 400 saying the model doesn't exist: remember the model
            // as dead for this provider and go on to the next one
            val deadModel = r.code == 404 || (r.code == 400 && Regex(
                """(?i)model_not_found|does not exist|invalid.?model|unknown.?model""")
                .containsMatchIn(em))
            if (deadModel) {
                val pid = if (b.contains("groq")) "groq"
                else if (b.contains("openai")) "openai"
                else try { b.substringAfter("://").substringBefore('/') } catch (e: Exception) { "api" }
                LtNeg.modelFail(pid, m, "HTTP ${r.code}")
                try { AssistLog
                    .mark("llm_fallback from=$m why=${r.code}") } catch (e: Exception) {}
                LtUsage.add("chat", "llm_fallback from=$m code=${r.code}")
            } else if (r.code !in setOf(413, 429, 500, 502, 503))
                // only 413, 429 and these 5xx go on to the next model
                throw last
        }
        throw last ?: LtError(LtError.Kind.EMPTY)
    }

    override suspend fun answer(text: String, search: Boolean, cancelledText: String): LtAnswer {
        // keep at most maxTurns turns: drop whole oldest turns and shift the
        // remaining turn starts accordingly
        while (turnStarts.size >= maxTurns) {
            // The first turn always starts at index 0, so the start of the second turn equals the
            // number of messages in the oldest turn. Example: starts [0, 3, 5] give cut 3, which
            // removes three messages and leaves starts [0, 2].
            val cut = turnStarts[1]    // drop the oldest WHOLE turn
            repeat(cut) { history.removeAt(0) }
            turnStarts.removeAt(0)
            for (i in turnStarts.indices) turnStarts[i] -= cut
        }
        // A turn starts at its user message, so trimming never leaves tool or assistant messages
        // without the request that led to them.
        turnStarts.add(history.size)
        history += msg("user", text)
        // web search via the provider's server tool; soft failures fall through
        // to the normal path below, key errors are thrown
        if (search) {
            val m0 = models().firstOrNull()
            // Only the first model is checked here, while post() asks searchTool for each model it
            // tries. A blank answer leaves history as it is, and the normal path runs with the
            // same user message.
            if (m0 != null && searchTool(m0) != null) try {
                val msgs = JsonArray()
                msgs.add(msg("system", system()))
                history.forEach { msgs.add(it) }
                val (m, model) = post(msgs, withTools = false, serverTool = true)
                val content = m.get("content")?.takeUnless { it.isJsonNull }
                    ?.asString?.trim().orEmpty()
                if (content.isNotBlank()) {
                    lastModel = model
                    history += msg("assistant", content)
                    // sources straight from the tool echo
                    val srcs = m.getAsJsonArray("executed_tools")
                        ?.flatMap { it.asJsonObject.getAsJsonObject("search_results")
                            ?.getAsJsonArray("results")?.mapNotNull { r ->
                                val o = r.asJsonObject
                                val link = o.get("url")?.asString ?: return@mapNotNull null
                                LtSource(o.get("title")?.asString?.ifBlank { link } ?: link, link)
                            } ?: emptyList() }?.distinctBy { it.uri }?.take(3) ?: emptyList()
                    return LtAnswer(LtText.speakable(content), srcs, model, true)
                }
            } catch (e: LtError) {
                if (e.kind == LtError.Kind.KEY || e.kind == LtError.Kind.NO_KEY) throw e
            }
        }
        var round = 0
        // tools are offered for search or when the text needs them
        val tools = search || LtVoiceFast.needsTools(text)
        while (true) {
            val msgs = JsonArray()
            msgs.add(msg("system", system()))
            history.forEach { msgs.add(it) }
            // later rounds always offer tools
            val (m, model) = post(msgs, withTools = tools || round > 0)
            lastModel = model
            val content = m.get("content")?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
            val calls = m.getAsJsonArray("tool_calls")?.mapNotNull { tc ->
                val o = tc.asJsonObject
                val f = o.getAsJsonObject("function") ?: return@mapNotNull null
                val args = try {
                    // Missing or unparsable arguments become an empty object, not an error.
                    JsonParser.parseString(f.get("arguments")?.asString ?: "{}").asJsonObject
                } catch (e: Exception) { JsonObject() }
                LtCall(f.get("name").asString, args, o.get("id")?.asString)
            }.orEmpty()
            val assistant = msg("assistant", content)
            m.get("tool_calls")?.let {
                if (!it.isJsonNull && round < maxRounds) assistant.add("tool_calls", it)
            }
            history += assistant
            // This returns once maxRounds rounds have run, even if new calls are pending. An empty
            // reply is spoken as "…".
            if (calls.isEmpty() || round >= maxRounds) {
                return LtAnswer(content.ifBlank { "…" }, emptyList(), model)
            }
            round++
            for ((ci, c) in calls.withIndex()) {
                if (!confirm(c)) {
                    // every tool_call needs a tool answer, otherwise the next
                    // request fails
                    for (rest in calls.drop(ci)) {
                        history += toolMsg(rest,
                            Lt.fail(if (rest === c) "The user said no. Nothing was done."
                            else "Skipped: the user cancelled."))
                    }
                    history += msg("assistant", cancelledText)
                    return LtAnswer(cancelledText, emptyList(), model)
                }
                val r = try {
                    exec(c)
                } catch (e: CancellationException) {
                    // open calls get a tool answer, then cancellation is passed on
                    for (rest in calls.drop(ci)) {
                        history += toolMsg(rest, Lt.fail("Skipped: the user cancelled."))
                    }
                    throw e
                } catch (e: Exception) {
                    // Only the exception's class name reaches the model as the failure result.
                    Lt.fail(e.javaClass.simpleName)
                }
                history += toolMsg(c, r)
            }
        }
    }

    private fun toolMsg(c: LtCall, r: JsonObject) = JsonObject().apply {
        addProperty("role", "tool")
        // Without an id, the function name is used as the call id.
        addProperty("tool_call_id", c.id ?: c.name)
        addProperty("content", r.toString())
    }
}

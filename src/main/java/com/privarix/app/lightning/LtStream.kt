package com.privarix.app.lightning

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayDeque
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/*
 * Streaming (SSE) POST for the lightning pipeline. Text deltas go to `sink` while the
 * stream is read; the accumulated response is returned as a non-streaming body.
 * Eligible requests may be hedged with a second attempt that races the first.
 */
object LtStream {
    enum class Kind { GEMINI, CHAT, RESPONSES }

    const val HEDGE_MS = 450L
    const val HEDGE_MAX_PER_MIN = 4
    const val GEM_HEDGE_MS = 1200L

    /** Wait before a hedged CHAT request starts a second attempt; <= 0 disables it. */
    @Volatile var hedgeMs = HEDGE_MS
    /** Wait before a GEMINI request with an alternate URL starts it; <= 0 disables it. */
    @Volatile var gemHedgeMs = GEM_HEDGE_MS

    /** Receives streamed text; null stops reading. */
    @Volatile var sink: ((String) -> Unit)? = null
    val on get() = sink != null

    /** Open stream connections, disconnected on abort. */
    private val conns = java.util.concurrent.CopyOnWriteArraySet<HttpURLConnection>()
    @Volatile private var liveConn: HttpURLConnection? = null
    fun abort() {
        // The sink is cleared before disconnecting, so reading loops stop and the IOException
        // handler returns 499 instead of throwing.
        sink = null
        abortConnOnly()
    }

    /** Close the active stream sockets without clearing the sink. */
    fun abortConnOnly() {
        try { liveConn?.disconnect() } catch (e: Exception) {}
        liveConn = null
        // Iterating the copy-on-write set is unaffected by attempts removing themselves in their
        // finally blocks.
        conns.forEach { try { it.disconnect() } catch (e: Exception) {} }
        conns.clear()
    }

    fun hedgeHost(url: String) = url.contains(Regex("^https://api\\.groq\\.com/"))

    // At most HEDGE_MAX_PER_MIN hedges per minute, and none within a minute of a 429.
    private val hedgeTimes = ArrayDeque<Long>()
    @Volatile private var last429 = 0L
    @Synchronized internal fun hedgeBudget(now: Long = System.currentTimeMillis()): Boolean {
        if (now - last429 < 60_000) return false
        // This is a sliding window. With hedges at 0, 10, 20 and 30 s, one at 45 s is refused, and
        // at 60 s the first drops out.
        while (hedgeTimes.isNotEmpty() && now - hedgeTimes.peekFirst() >= 60_000) hedgeTimes.pollFirst()
        if (hedgeTimes.size >= HEDGE_MAX_PER_MIN) return false
        hedgeTimes.addLast(now)
        return true
    }
    @Synchronized internal fun resetHedge() { last429 = 0L; hedgeTimes.clear() }

    /** Test seam: CHAT URLs starting with this prefix are treated as hedgeable. */
    @Volatile internal var hedgeTestHost: String? = null

    fun post(kind: Kind, url: String, headers: Map<String, String>,
             body: String, altUrl: String? = null): LtHttp.Resp {
        LtLat.mark("http_start")
        val quorum = kind == Kind.CHAT && hedgeMs > 0 &&
            (hedgeHost(url) || hedgeTestHost?.let { url.startsWith(it) } == true)
        // Gemini hedging needs a distinct alternate URL.
        val gemini = kind == Kind.GEMINI && gemHedgeMs > 0 && altUrl != null && altUrl != url
        if (gemini) return postHedged(kind, url, headers, body, altUrl, gemHedgeMs)
        // Without hedging, text goes straight to the sink and the attempt never counts as lost.
        if (!quorum) return postOnce(kind, url, headers, body, { sink?.invoke(it) }, {}, { false })
        return postHedged(kind, url, headers, body, null)
    }

    private class Race {
        val winner = AtomicInteger(-1)
        val ev = Semaphore(0)
    }

    /** Starts one request and, if nothing has arrived after waitMs, a second one (to altUrl
     *  when given). The first attempt to produce output wins; only its text reaches the
     *  sink and the other connection is disconnected. */
    private fun postHedged(kind: Kind, url: String, headers: Map<String, String>,
                           body: String, altUrl: String?,
                           waitMs: Long = hedgeMs): LtHttp.Resp {
        val race = Race()
        val futs = arrayOfNulls<FutureTask<LtHttp.Resp>>(2)
        val cs = arrayOfNulls<HttpURLConnection>(2)

        fun start(id: Int) {
            val f = FutureTask {
                try {
                    // Attempt 1 goes to altUrl when one is given.
                    postOnce(kind, if (id == 1) altUrl ?: url else url, headers, body,
                        emit = { if (race.winner.get() == id) sink?.invoke(it) },
                        first = { if (race.winner.compareAndSet(-1, id)) {
                            if (id == 1) LtLat.mark("hedge_won")
                            race.ev.release() } },
                        lost = { val w = race.winner.get(); w != -1 && w != id },
                        onConn = { cs[id] = it })
                } finally {
                    // This also releases when an attempt ends with no output, so the waits below
                    // wake instead of sleeping out their timeouts.
                    race.ev.release()
                }
            }
            futs[id] = f
            Thread(f, "lt-sse-$id").apply { isDaemon = true; start() }
        }
        start(0)
        // The budget check comes last so that a hedge slot is used only when every other condition
        // holds. tryAcquire returns early if the first attempt produced output or ended without
        // any.
        val backup = !race.ev.tryAcquire(waitMs, TimeUnit.MILLISECONDS) &&
            sink != null && race.winner.get() == -1 && futs[0]!!.isDone == false && hedgeBudget()
        if (backup) {
            LtLat.mark(if (altUrl != null) "hedge_alt_sent" else "hedge_sent")
            start(1)
        }
        while (true) {
            val w = race.winner.get()
            if (w >= 0) {
                // The losing attempt already sees lost() as true. Disconnecting it also unblocks a
                // read that is waiting on the socket.
                futs[1 - w]?.takeUnless { it.isDone }?.let { try { cs[1 - w]?.disconnect() } catch (e: Exception) {} }
                // This blocks until the winning stream has been read to the end.
                val r = postHedgedResult(futs[w]!!)
                // A 429 suspends hedging for 60 s through hedgeBudget.
                if (r.code == 429) last429 = System.currentTimeMillis()
                return r
            }
            if (futs.filterNotNull().all { it.isDone }) break
            // Permits may already have been taken, so poll in 50 ms steps rather than wait once.
            race.ev.tryAcquire(50, TimeUnit.MILLISECONDS)
        }
        // No attempt produced output: prefer a 2xx response, otherwise the first attempt's.
        val outs = futs.filterNotNull().map { runCatching { postHedgedResult(it) } }
        for (out in outs) {
            val code = out.getOrNull()?.code
            if (code == 429) last429 = System.currentTimeMillis()
        }
        // outs[0] is the first attempt. getOrThrow rethrows its failure when neither attempt
        // returned 2xx.
        val win = outs.firstOrNull { (it.getOrNull()?.code ?: -1) in 200..299 }
        if (win != null) return win.getOrThrow()
        return outs[0].getOrThrow()
    }
    /** Rethrows the task's own failure instead of ExecutionException. */
    private fun postHedgedResult(f: FutureTask<LtHttp.Resp>): LtHttp.Resp {
        // The cause is unwrapped so callers see the LtError raised by postOnce.
        try { return f.get() } catch (e: ExecutionException) { throw e.cause ?: e }
    }

    private fun postOnce(kind: Kind, url: String, headers: Map<String, String>, body: String,
                         emit: (String) -> Unit, first: () -> Unit, lost: () -> Boolean,
                         onConn: (HttpURLConnection) -> Unit = {}): LtHttp.Resp {
        val conn = URL(url).openConnection() as HttpURLConnection
        // The connection is registered before it connects, so abort can cut off a connect or write
        // that is in progress.
        liveConn = conn; conns.add(conn); onConn(conn)
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = LtHttp.connectTimeoutMs
            conn.readTimeout = LtHttp.readTimeoutMs
            conn.useCaches = false
            // A 3xx is returned like any other non-2xx response and is not followed.
            conn.instanceFollowRedirects = false
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            conn.setRequestProperty("Accept", "text/event-stream")
            conn.setRequestProperty("Cache-Control", "no-cache")
            val b = body.toByteArray(Charsets.UTF_8)
            conn.doOutput = true
            // The length is in bytes, not chars: "é" counts as 2.
            conn.setFixedLengthStreamingMode(b.size)
            conn.outputStream.use { it.write(b); it.flush() }
            val code = conn.responseCode
            LtLat.mark("http_headers")
            if (code !in 200..299) {
                val e = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                return LtHttp.Resp(code, e)
            }
            val acc = Acc(kind, first, emit)
            BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 256).use { r ->
                // `data:` lines of one event join with \n; a blank line or a complete
                // JSON object on one line dispatches the event.
                val data = StringBuilder(); var ln: String? = null
                while (sink != null && !lost() && r.readLine().also { ln = it } != null) {
                    val l = ln!!
                    if (l.startsWith("data:")) {
                        val d = l.removePrefix("data:").trimStart()
                        if (d == "[DONE]") {
                            // [DONE] flushes any pending event before it is skipped.
                            if (data.isNotEmpty()) { acc.event(data.toString()); data.setLength(0) }
                            continue
                        }
                        if (data.isNotEmpty()) data.append('\n')
                        data.append(d)
                        // A complete one-line JSON object is dispatched without waiting for the
                        // blank line. JSON that spans several data lines waits for the blank line
                        // or [DONE].
                        if (d.startsWith("{") && d.endsWith("}")) { acc.event(data.toString()); data.setLength(0) }
                        continue
                    }
                    if (l.isEmpty() && data.isNotEmpty()) { acc.event(data.toString()); data.setLength(0) }
                }
                // Trailing data without a final blank line.
                if (data.isNotEmpty() && sink != null && !lost()) acc.event(data.toString())
            }
            return LtHttp.Resp(code, acc.body())
        } catch (e: UnknownHostException) { throw LtError(LtError.Kind.NET, "dns")
        } catch (e: SocketTimeoutException) { throw LtError(LtError.Kind.NET, "timeout")
        } catch (e: IOException) {
            // An aborted or losing stream ends quietly instead of failing.
            return if (sink != null && !lost()) throw LtError(LtError.Kind.NET, e.javaClass.simpleName)
                else LtHttp.Resp(499, "")
        } finally {
            // A hedged attempt may have replaced liveConn. Only clear it if it still refers to
            // this connection.
            if (liveConn === conn) liveConn = null
            conns.remove(conn)
            try { conn.disconnect() } catch (e: Exception) {}
        }
    }

    /** Accumulates stream events into the non-streaming body of the given kind.
     *  `first` is called on visible output, `emit` with each text delta. */
    class Acc(private val kind: Kind, private val first: () -> Unit = {},
              private val emit: (String) -> Unit = { sink?.invoke(it) }) {
        private val parts = JsonArray(); private val text = StringBuilder()
        // Tool calls are sorted by stream index, so body lists them in index order whatever order
        // their chunks arrive in.
        private val calls = sortedMapOf<Int, JsonObject>()
        private var model = ""; private var final: JsonObject? = null; private var last: JsonObject? = null

        fun event(d: String) {
            if (d == "[DONE]") return
            // Events that are not parseable JSON objects are ignored.
            val o = try { JsonParser.parseString(d).asJsonObject } catch (e: Exception) { return }
            when (kind) {
                Kind.GEMINI -> {
                    // The last chunk is kept for finishReason and groundingMetadata in body.
                    last = o
                    o.get("modelVersion")?.asString?.let { model = it }
                    val c = o.getAsJsonArray("candidates")?.firstOrNull()?.asJsonObject
                    c?.getAsJsonObject("content")?.getAsJsonArray("parts")?.forEach { e ->
                        val p = e.asJsonObject; parts.add(p)
                        // Thought parts neither count as first output nor get emitted.
                        if (p.get("thought")?.asBoolean != true &&
                            (p.get("text")?.asString.orEmpty().isNotEmpty() || p.has("functionCall"))) first()
                        if (p.get("thought")?.asBoolean != true)
                            p.get("text")?.asString?.takeIf { it.isNotEmpty() }?.let(emit)
                    }
                }
                Kind.CHAT -> {
                    o.get("model")?.asString?.let { model = it }
                    // A chunk may have empty `choices` (usage-only tail).
                    val dl = o.getAsJsonArray("choices")?.firstOrNull()?.asJsonObject
                        ?.getAsJsonObject("delta") ?: return
                    val c = dl.get("content")?.takeUnless { it.isJsonNull }?.asString
                    // A chunk carrying only tool calls still counts as first output.
                    if (c.isNullOrEmpty()) {
                        val tcl = dl.getAsJsonArray("tool_calls")?.size() ?: 0
                        if (tcl > 0) first()
                    } else first()
                    c?.takeIf { it.isNotEmpty() }?.let { text.append(it); emit(it) }
                    dl.getAsJsonArray("tool_calls")?.forEach { e ->
                        val t = e.asJsonObject; val i = t.get("index")?.asInt ?: 0
                        val call = calls.getOrPut(i) { JsonObject().apply { addProperty("type", "function")
                            add("function", JsonObject().apply { addProperty("name", ""); addProperty("arguments", "") }) } }
                        // A later id replaces an earlier one.
                        t.get("id")?.takeUnless { it.isJsonNull }?.asString?.let { call.addProperty("id", it) }
                        t.getAsJsonObject("function")?.let { f -> val cf = call.getAsJsonObject("function")
                            // Name and arguments arrive in pieces and are concatenated. "{\"a\""
                            // followed by ":1}" gives "{\"a\":1}".
                            f.get("name")?.takeUnless { it.isJsonNull }?.asString?.let { cf.addProperty("name", cf["name"].asString + it) }
                            f.get("arguments")?.takeUnless { it.isJsonNull }?.asString?.let { cf.addProperty("arguments", cf["arguments"].asString + it) }
                        }
                    }
                }
                // No event of this kind calls `first`.
                Kind.RESPONSES -> when (o.get("type")?.asString) {
                    "response.output_text.delta" -> o.get("delta")?.asString?.takeIf { it.isNotEmpty() }?.let(emit)
                    "response.completed", "response.incomplete" -> final = o.getAsJsonObject("response")
                }
            }
        }

        fun body(): String = when (kind) {
            Kind.GEMINI -> JsonObject().also { root ->
                root.add("candidates", JsonArray().apply { add(JsonObject().also { cand ->
                    cand.add("content", JsonObject().apply { addProperty("role", "model"); add("parts", parts) })
                    last?.getAsJsonArray("candidates")?.firstOrNull()?.asJsonObject?.let { c ->
                        c.get("finishReason")?.let { cand.add("finishReason", it) }
                        c.get("groundingMetadata")?.let { cand.add("groundingMetadata", it) }
                    }
                }) })
                if (model.isNotEmpty()) root.addProperty("modelVersion", model)
            }.toString()
            Kind.CHAT -> JsonObject().also { root ->
                root.addProperty("model", model)
                root.add("choices", JsonArray().apply { add(JsonObject().apply {
                    add("message", JsonObject().apply {
                        addProperty("role", "assistant")
                        // `content` is left out when only tool calls arrived.
                        if (text.isNotEmpty() || calls.isEmpty()) addProperty("content", text.toString())
                        if (calls.isNotEmpty()) add("tool_calls", JsonArray().apply { calls.values.forEach(::add) })
                    })
                }) })
            }.toString()
            // This is an empty object if no completed or incomplete event arrived.
            Kind.RESPONSES -> (final ?: JsonObject()).toString()
        }
    }

    /** Splits streamed text into sentences for `out`, stopping after `maxSents` sentences
     *  or `maxWords` words. Boundaries inside a `[tag]` are skipped; before the first
     *  sentence, a soft break (comma, colon, semicolon) may cut a longer fragment. */
    class Sentences(private val maxSents: Int = Int.MAX_VALUE, private val maxWords: Int = Int.MAX_VALUE,
                    private val out: (String) -> Unit) {
        @Volatile var capped = false; private set
        private var sent = 0
        private var words = 0
        private val buf = StringBuilder()
        /**
         * A run of terminators, optionally followed by a closing quote, paren or bracket, ends a
         * sentence only before whitespace or the end of the buffer.
         */
        private val END = Regex("[.!?؟۔\n]+[\"')\\]]?(?=\\s|$)")
        private val SOFT = Regex("[,،:;]+(?=\\s)")
        @Synchronized fun feed(d: String) { if (capped) return; buf.append(d); cut() }
        private fun cut() { while (!capped) { val s = buf.toString()
            // The first sentence may end as early as offset 2, so "Hi." goes out at once. Later
            // boundaries need offset 12 or more, so short fragments merge into the next sentence.
            var m = END.findAll(s).firstOrNull { it.range.last + 1 >= (if (sent == 0) 2 else 12) && !inTag(s, it.range.first) }
            // The soft break applies only before the first sentence, with at least 12 buffered
            // chars and the break at index 6 or later. "Well, sure thing" does not cut at its
            // comma at index 4.
            if (m == null) m = (if (sent == 0 && s.length >= 12) SOFT.findAll(s).firstOrNull { it.range.first >= 6 && !inTag(s, it.range.first) } else null) ?: return
            // A boundary at the very end may still grow, unless it is a newline.
            if (m.range.last + 1 >= s.length && !s.endsWith("\n")) return
            val p = s.substring(0, m.range.last + 1).trim(); buf.delete(0, m.range.last + 1)
            // Words are counted as whitespace-separated tokens.
            if (p.isNotBlank()) { sent++; words += p.split(Regex("\\s+")).count { it.isNotBlank() }
                out(p)
                // Once capped, the buffer is emptied and feed ignores all later input.
                if (sent >= maxSents || words >= maxWords) { capped = true; buf.setLength(0); return } } } }
        /**
         * The position is inside a tag when the nearest '[' at or before i comes after the nearest
         * ']'. With neither present, both are -1 and the result is false.
         */
        private fun inTag(s: String, i: Int) = s.lastIndexOf('[', i) > s.lastIndexOf(']', i)
        @Synchronized fun flush(): String {
            // Once capped, the remaining text is dropped.
            if (capped) { buf.setLength(0); return "" }
            val r = buf.toString().trim(); buf.setLength(0)
            if (r.isNotBlank()) {
                // A trailing fragment over the budget is dropped and caps the stream.
                val w = r.split(Regex("\\s+")).count { it.isNotBlank() }
                // A trailing fragment that fits counts as a sentence and adds to the word total.
                if (sent >= maxSents || words + w > maxWords) { capped = true; return "" }; sent++; words += w }
            return r }
        val count: Int get() = sent
        val wordCount: Int get() = words
    }
}

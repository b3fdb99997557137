package com.privarix.app.lightning

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException

class LtBrain(
    private val generate: (String, JsonArray, JsonArray?) -> LtReply,
    private val system: () -> String,
    private val exec: suspend (LtCall) -> JsonObject,
    private val confirm: suspend (LtCall) -> Boolean,
    private val maxRounds: Int = 4,
    private val maxTurns: Int = 8,
    // The grounded search arm. Optional - null means search is unavailable and every
    // turn goes to `generate` regardless of the flag.
    private val searcher: ((String, JsonArray) -> LtReply)? = null,
    private val now: () -> Long = { System.currentTimeMillis() }
) : LtChat {

    private val history = ArrayList<JsonObject>()
    private val turnStarts = ArrayList<Int>()
    private var searchOffUntil = 0L
    override var lastModel: String = ""
        private set

    /** @param cancelledText what to say (and record) when the user says no to an action */
    override suspend fun answer(text: String, search: Boolean, cancelledText: String): LtAnswer {
        var grounding = ""
        val sr = searcher
        // Search is tried only when a searcher exists and the cool-off time has passed.
        if (search && sr != null && now() >= searchOffUntil) {
            trim()
            // The user turn is added so the searcher sees it; rollback removes it again because
            // ask() adds it itself.
            val mark = history.size
            turnStarts.add(mark)
            history.add(Lt.user(text))
            try {
                // A grounded reply that wants an action, or has no text, is discarded:
                // fall through to the tool-equipped arm.
                val r = sr(system(), JsonArray().apply { history.forEach { add(it) } })
                if (r.calls.isEmpty() && r.text.isNotBlank()) {
                    lastModel = r.model
                    history.add(Lt.model(r.text))
                    return LtAnswer(r.text, r.sources, r.model, true)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not taken as a search failure.
                throw e
            } catch (e: LtError) {
                // These errors are rethrown after the turn is undone, so the tool path is not
                // tried for them.
                if (e.kind == LtError.Kind.NO_KEY || e.kind == LtError.Kind.NET) {
                    rollback(mark); throw e
                }
                // Search failed for THIS question: cool search off for ten minutes and
                // answer from the tool-equipped path below.
                grounding = e.detail.take(120)
                // Ten minutes, 600,000 ms.
                searchOffUntil = now() + 10 * 60_000L
            }
            rollback(mark)
        }
        // Tools are declared when search was requested or the text needs them.
        val ungrounded = search || LtVoiceFast.needsTools(text)
        val t = ask(text, cancelledText, withTools = ungrounded)
        return LtAnswer(t, emptyList(), lastModel, false, grounding)
    }

    private fun rollback(mark: Int) {
        while (history.size > mark) history.removeAt(history.size - 1)
        if (turnStarts.lastOrNull() == mark) turnStarts.removeAt(turnStarts.size - 1)
    }

    override fun clear() { history.clear(); turnStarts.clear() }
    fun historySize(): Int = history.size

    /**
     * @param cancelledText what to say (and record) when the user says no to an action or
     *        confirmation.
     */
    suspend fun ask(
        text: String,
        cancelledText: String,
        withTools: Boolean = true
    ): String {
        trim()
        turnStarts.add(history.size)
        history.add(Lt.user(text))
        var round = 0
        while (true) {
            // Once a round has run tools, every later round declares them too.
            val tools = if (withTools || round > 0) LtTools.declarations() else null
            val reply = generate(system(), JsonArray().apply { history.forEach { add(it) } }, tools)
            lastModel = reply.model
            // The model content goes into history before any responses, so each functionResponse
            // follows its call.
            history.add(reply.content)

            if (reply.calls.isEmpty()) {
                return reply.text.ifBlank { "…" }
            }
            // After maxRounds tool rounds, the text is returned and this reply's calls are not
            // run.
            if (round >= maxRounds) {
                history.add(Lt.functionResponses(
                    reply.calls.map { it to Lt.fail("Skipped: the round limit was reached.") }))
                val last = reply.text.ifBlank { "…" }
                history.add(Lt.model(last))
                return last
            }
            round++

            // No action runs without explicit, same-turn approval from the user. A "no"
            // abandons ALL proposed actions and makes no claim about having done anything.
            val results = ArrayList<Pair<LtCall, JsonObject>>()
            for (call in reply.calls) {
                if (!confirm(call)) {
                    results.add(call to Lt.fail("The user said no. Nothing was done."))
                    // Record blocked results for the REST too so history stays balanced.
                    val rest = reply.calls.drop(results.size)
                                      .map { it to Lt.fail("Skipped: the user cancelled.") }
                    history.add(Lt.functionResponses(results + rest))
                    history.add(Lt.model(cancelledText))
                    return cancelledText
                }
                // A throwing exec still produces a functionResponse for this call.
                val out = try { exec(call) }
                          catch (e: CancellationException) {
                              // Open calls get a response, then cancellation is passed on.
                              history.add(Lt.functionResponses(results + reply.calls.drop(results.size)
                                  .map { it to Lt.fail("Skipped: the user cancelled.") }))
                              throw e
                          }
                          catch (e: Exception) { Lt.fail(e.javaClass.simpleName) }
                results.add(call to out)
            }
            history.add(Lt.functionResponses(results))
        }
    }

    private fun trim() {
        while (turnStarts.size >= maxTurns) {
            // Drop the oldest turn AND every function call/response it carried, so the
            // transcript never begins with a dangling functionResponse.
            val nextTurn = turnStarts[1]
            // Removes every entry of the oldest turn from the front.
            repeat(nextTurn) { history.removeAt(0) }
            turnStarts.removeAt(0)
            // Shifts the remaining starts to match the shortened list, e.g. [0,3,7] becomes [0,4].
            for (i in turnStarts.indices) turnStarts[i] -= nextTurn
        }
    }
}

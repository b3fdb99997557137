package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtHttp
import com.privarix.app.lightning.LtNeg
import com.privarix.app.lightning.LtProviders
import com.privarix.app.lightning.LtStream
import com.privarix.app.lightning.LtVoiceFast
import com.privarix.app.roles.assist.AssistLog
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

/**
 * Any parse failure or missing choices, message or content yields "", e.g. {"choices":[]}.
 */
private fun VoiceChatService.parseReply(body: String): String = try {
    JsonParser.parseString(body).asJsonObject.getAsJsonArray("choices")
        ?.firstOrNull()?.asJsonObject?.getAsJsonObject("message")
        ?.get("content")?.asString ?: ""
} catch (_: Exception) { "" }

/**
 * Speculative voice draft: walks [models] in order, streaming each reply into a local sink
 * installed on LtStream.sink (the previous sink is restored afterwards). The first non-blank
 * reply becomes specReply. A model answering 404, or 400 with a model-not-found error, is
 * recorded as failed and skipped; an empty reply or a per-model error moves on to the next
 * model. An exhausted list or any other failure leaves specReply null; if the scope is no
 * longer active the walk stops without touching specReply.
 */
internal suspend fun VoiceChatService.kickSpecBody(
    scope: CoroutineScope, models: List<String>,
    base: String, key: String, sys: String, t: String,
) {
    val bgPrev = LtStream.sink
    try {
        for (model in models) {
            // Checked before each model; returning here leaves specReply as it was rather than
            // nulling it.
            if (!scope.isActive) return
            val captured = StringBuilder()
            val bgSink: (String) -> Unit = { captured.append(it) }
            val body = JsonObject().apply {
                addProperty("model", model)
                add("messages", JsonArray().apply {
                    add(JsonObject().apply { addProperty("role", "system"); addProperty("content", sys) })
                    add(JsonObject().apply { addProperty("role", "user"); addProperty("content", t) })
                })
                addProperty("max_tokens", LtVoiceFast.tokenBudget)
                addProperty("stream", true)
                // Numbers are sent as they are, so 0.7 stays 0.7.
                LtProviders.groqVoiceExtras(model).forEach { (k, v) ->
                    when (v) {
                        is Boolean -> addProperty(k, v); is Number -> addProperty(k, v); else -> addProperty(k, v.toString())
                    }
                }
            }.toString()
            // Restored in the per-model finally only if still ours, so a sink installed by someone
            // else meanwhile is kept.
            LtStream.sink = bgSink
            try {
                val r = LtStream.post(
                    LtStream.Kind.CHAT,
                    "$base/chat/completions",
                    mapOf("Content-Type" to "application/json; charset=utf-8", "Authorization" to "Bearer $key"),
                    body
                )
                // If the error message cannot be extracted, the first 120 body characters are
                // matched instead.
                val em = try { LtHttp.errorMessage(r.body) } catch (e: Exception) { r.body.take(120) }
                // Only these responses mark the model failed: 404, or 400 whose message matches,
                // e.g. "Invalid model" or "model_not_found".
                val dead = r.code == 404 || (r.code == 400 && em.contains(Regex("(?i)model_not_found|does not exist|invalid.?model|unknown.?model")))
                if (dead) {
                    LtNeg.modelFail("groq", model, "HTTP ${r.code}")
                    AssistLog.mark("llm_fallback from=$model why=${r.code}")
                    continue
                }
                // Streamed text wins; the body is parsed only when the stream delivered nothing.
                val text = if (captured.isNotBlank()) captured.toString() else parseReply(r.body)
                if (text.isNotBlank()) {
                    LtNeg.modelOk("groq", model)
                    AssistLog.mark("llm_model=$model")
                    specReply = text; AssistLog.mark("spec_done chars=${text.length}")
                    return
                }
                AssistLog.mark("spec_empty model=$model code=${r.code}")  // empty reply → try the next model
            } catch (e: CancellationException) { throw e  // parent cancel must not read as a model miss
            } catch (e: Exception) { AssistLog.mark("spec_fail:${e::class.java.simpleName}:$model") }
            finally { if (LtStream.sink === bgSink) LtStream.sink = bgPrev }
        }
        specReply = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AssistLog.mark("spec_fail:${e::class.java.simpleName}"); specReply = null
    }
}

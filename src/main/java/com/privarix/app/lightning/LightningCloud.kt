package com.privarix.app.lightning

import com.google.gson.JsonObject

/**
 * An [LtOpenAiBrain] wired to Groq, with Groq's browser search tool and voice extras.
 */
fun groqBrain(
    /** Groq's address: its setting, else [LtProviders.P.GROQ]'s own. */
    base: () -> String,
    models: () -> List<String>,
    key: () -> String?,
    system: () -> String,
    exec: suspend (LtCall) -> JsonObject,
    confirm: suspend (LtCall) -> Boolean,
    http: (String, String, Map<String, String>, String) -> LtHttp.Resp = LtHttp::request,
    sleep: (Long) -> Unit = { Thread.sleep(it) },
    /** Upper bound on waiting, in milliseconds. */
    maxWaitMs: Long = 20000L
) = LtOpenAiBrain(
    base = base,
    models = models, key = { key().orEmpty() }, system = system, exec = exec, confirm = confirm, http = http,
    maxTokens = 400,
    searchTool = { m -> if (LtProviders.groqSearch(m)) JsonObject().apply { addProperty("type", "browser_search") } else null },
    extra = { m -> LtProviders.groqVoiceExtras(m) },
    sleep = sleep, maxWaitMs = maxWaitMs
)

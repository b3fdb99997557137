/*
 * Shrinks a chat message array of JSON objects with role and content so its total content length
 * fits a character budget. tooLong matches error text about oversized input, chars measures
 * length, and fit uses cut to trim system messages before keeping the newest other messages.
 */
package com.privarix.app.lightning

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

object LtFit {
    fun tooLong(em: String) = Regex("(?i)reduce the length|too large|too long|context length|maximum context").containsMatchIn(em)
    const val MIN_CHARS = 3000
    const val GROQ_CHARS = 14000

    /**
     * Content that is not a plain string counts by the length of its JSON text.
     */
    fun chars(a: JsonArray) = a.sumOf { (it as? JsonObject)?.get("content")?.let { c -> if (c.isJsonPrimitive) c.asString.length else c.toString().length } ?: 0 }
    private fun text(o: JsonObject) = o.get("content")?.let { if (it.isJsonPrimitive) it.asString else null }
    private fun cut(o: JsonObject, max: Int): JsonObject { val t = text(o) ?: return o; if (t.length <= max) return o; return o.deepCopy().also { n -> n.addProperty("content", t.take(max)) } }

    /** Shrinks [all] to roughly [budget] chars: system messages share 60% of the budget, then the
     *  newest other messages are kept while they fit, starting from a user message. */
    fun fit(all: JsonArray, budget: Int): JsonArray {
        if (chars(all) <= budget) return all
        val objs = all.mapNotNull { it as? JsonObject }
        val sys = objs.filter { it.get("role")?.asString == "system" }
        val rest = objs.filter { it.get("role")?.asString != "system" }
        // For example, budget 14000 with two system messages gives 8400 / 2 = 4200 chars each,
        // never below 800.
        val sysBudget = (budget * 0.6).toInt().let { s -> maxOf(800, s / maxOf(1, sys.size)) }
        val sysOut = sys.map { cut(it, sysBudget) }
        var left = budget - (sysOut.sumOf { text(it)?.length ?: 0 })
        val keep = mutableListOf<JsonObject>()
        // Walks newest first; the newest message is always kept, cut to at least 600 chars, while
        // older ones are cut to 1500 and the walk stops at the first that doesn't fit.
        for ((i, o) in rest.withIndex().reversed()) {
            val last = i == rest.size - 1
            val c = cut(o, if (last) maxOf(600, left) else 1500)
            val len = (text(c) ?: c.toString()).length
            if (!last && len > left) break
            keep.add(0, c); left -= len
        }
        // Drops leading non-user messages but always leaves one.
        while (keep.size > 1 && keep.first().get("role")?.asString != "user") keep.removeAt(0)
        val out = JsonArray(); sysOut.forEach(out::add); keep.forEach(out::add)
        return out
    }
}

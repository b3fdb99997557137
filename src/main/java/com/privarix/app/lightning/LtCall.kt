/*
 * Typed readers over a call's arguments; absent or JSON-null keys give empty text or null.
 */
package com.privarix.app.lightning

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** One function call with its arguments and an optional id. */
data class LtCall(val name: String, val args: JsonObject, val id: String? = null) {
    /**
     * Objects and arrays come back as JSON text; the result is trimmed.
     */
    fun str(k: String): String = args.get(k)?.takeIf { !it.isJsonNull }?.let {
        (if (it.isJsonPrimitive) it.asString else it.toString())
    }?.trim().orEmpty()
    /**
     * Truncates through a double, so 2.9 gives 2; unreadable values give null.
     */
    fun int(k: String): Int? = try { args.get(k)?.takeIf { !it.isJsonNull }?.asDouble?.toInt() } catch (_: Exception) { null }
    fun bool(k: String): Boolean? = try { args.get(k)?.takeIf { !it.isJsonNull }?.asBoolean } catch (_: Exception) { null }
}

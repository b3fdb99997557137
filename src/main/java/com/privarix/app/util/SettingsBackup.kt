package com.privarix.app.util

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * Saving the app's working state.
 *
 * The secure stores are copied to an ordinary mirror file whenever they change, and when a
 * secure store is found empty, the mirror is written back into it.
 *
 * The settings export leaves out every value that looks like a secret, and import never
 * writes one.
 */
object SettingsBackup {

    /** The secure stores. */
    val SECRET_FILES = listOf("fmd_lightning", "fmd_ai")

    /** Ordinary files that make up the app's working state. */
    val PLAIN_FILES = listOf(
        "volume_timing", "instant_triggers", "app_locale", "fmd_sys", "key_source",
        "fmd_vars", "fmd_geo")

    /** The ordinary file the secure stores are mirrored into. */
    const val MIRROR = "fmd_settings_mirror"

    // A secret by its name.
    private val SECRET_NAMES = setOf("gk", "ok", "qk", "ek", "xk", "ck", "hk", "key", "keys_v2")
    // A secret by what it looks like: known API key prefixes.
    private val SECRET_VALUE = Regex(
        "AIza[0-9A-Za-z_-]{20,}|sk-[A-Za-z0-9_-]{16,}|gsk_[A-Za-z0-9]{16,}" +
        "|sk_car_[A-Za-z0-9]{8,}|xai-[A-Za-z0-9]{16,}|sk_[a-f0-9]{30,}")

    /**
     * Any value type can be rejected by key name. Only String values are also tested by content,
     * so a non-string is judged by its name alone.
     */
    fun isSecret(name: String, value: Any?): Boolean {
        val n = name.lowercase()
        if (n in SECRET_NAMES || n.startsWith("tk_") || n.startsWith("ov_")) return true
        // Names that look like credentials.
        if (n.contains(Regex("(api_?key|apikey|secret|token|password|passwd|bearer|_key$|^key_)")))
            return true
        val v = value as? String ?: return false
        if (SECRET_VALUE.containsMatchIn(v)) return true
        // Last resort, for an unknown key format: a long unbroken run of mixed-case letters
        // and digits with no space in it is treated as a credential.
        return v.length >= 40 && !v.contains(' ') && v.matches(Regex("^[A-Za-z0-9+/=_-]+\$")) &&
            v.contains(Regex("[0-9]")) && v.contains(Regex("[A-Z]")) &&
            v.contains(Regex("[a-z]"))
    }

    /** Every non-secret value, as JSON, with each value's type so it comes back as one. */
    fun toJson(all: Map<String, Any?>): JsonObject {
        val o = JsonObject()
        // Sorted so the same state always exports with the same key order.
        for ((k, v) in all.toSortedMap()) {
            // Null values are dropped because there is no type tag for them.
            if (v == null) continue
            if (isSecret(k, v)) continue
            val j = JsonObject()
            when (v) {
                is Boolean -> { j.addProperty("t", "b"); j.addProperty("v", v) }
                is Int -> { j.addProperty("t", "i"); j.addProperty("v", v) }
                is Long -> { j.addProperty("t", "l"); j.addProperty("v", v) }
                is Float -> { j.addProperty("t", "f"); j.addProperty("v", v) }
                is Set<*> -> { j.addProperty("t", "s")
                               j.addProperty("v", v.joinToString("\u0001")) }
                else -> { j.addProperty("t", "str"); j.addProperty("v", v.toString()) }
            }
            o.add(k, j)
        }
        return o
    }

    /**
     * Writes entries into the editor without applying it; the caller applies. Returns how many
     * were written. An entry with no "t" tag is skipped, and an unrecognised tag is written as a
     * string.
     */
    fun apply(e: SharedPreferences.Editor, o: JsonObject): Int {
        var n = 0
        for ((k, el) in o.entrySet()) {
            val j = el.asJsonObject
            val v = j.get("v")
            val t = j.get("t")?.asString ?: continue
            // A key or value that looks like a secret is never written.
            val probe = if (t == "str") v.asString else null
            // Only "str" values are probed by content. Other types are filtered by key name only.
            if (isSecret(k, probe)) continue
            when (t) {
                "b" -> e.putBoolean(k, v.asBoolean)
                "i" -> e.putInt(k, v.asInt)
                "l" -> e.putLong(k, v.asLong)
                "f" -> e.putFloat(k, v.asFloat)
                "s" -> e.putStringSet(k, v.asString.split("\u0001").filter { it.isNotEmpty() }
                    .toSet())
                else -> e.putString(k, v.asString)
            }
            n++
        }
        return n
    }

    private fun prefs(c: Context, f: String) =
        c.applicationContext.getSharedPreferences(f, Context.MODE_PRIVATE)

    /** Copy the secure stores out to the mirror. Called whenever a secure store changes. */
    fun mirror(c: Context) {
        // Any exception is swallowed, so a caller never sees a failure from mirroring.
        try {
            val o = JsonObject()
            for (f in SECRET_FILES) o.add(f, toJson(prefs(c, f).all))
            // When every secure store is empty nothing is written, so an emptied state cannot
            // overwrite a mirror that restoreIfNeeded still needs. The mirror holds only what
            // toJson keeps.
            if (o.entrySet().none { it.value.asJsonObject.size() != 0 }) return
            prefs(c, MIRROR).edit().putString("data", o.toString())
                .putLong("at", System.currentTimeMillis()).apply()
        } catch (_: Exception) { }
    }

    /** Refill every empty secure store from the mirror. */
    fun restoreIfNeeded(c: Context) {
        try {
            // With no mirror yet there is nothing to restore.
            val m = prefs(c, MIRROR).getString("data", null) ?: return
            val o = JsonParser.parseString(m).asJsonObject
            for (f in SECRET_FILES) {
                val p = prefs(c, f)
                if (p.all.isNotEmpty()) continue            // already holds something: leave it
                val part = o.getAsJsonObject(f) ?: continue
                // Only stores with no entries at all are refilled, never merged into.
                val e = p.edit(); apply(e, part); e.apply()
            }
        } catch (_: Exception) { }
    }

    /** Listeners kept alive for the life of the process. */
    private val listeners = mutableListOf<SharedPreferences.OnSharedPreferenceChangeListener>()

    /** Restore, mirror, and start watching the secure stores for changes. */
    fun install(c: Context) {
        // Restore must come first. Mirroring while one store is empty would replace that store's
        // saved copy with an empty object.
        restoreIfNeeded(c)
        mirror(c)
        val l = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            mirror(c) }
        // Held here: SharedPreferences only keeps a weak reference to its listeners, so an
        // unreferenced one could be garbage collected.
        listeners.add(l)
        // One listener serves both stores, and any change rewrites the whole mirror.
        for (f in SECRET_FILES) prefs(c, f).registerOnSharedPreferenceChangeListener(l)
    }

    /** The whole working state, as one JSON string. */
    fun exportJson(c: Context, rulesJson: String?): String {
        val root = JsonObject()
        root.addProperty("format", "fmd-settings")
        root.addProperty("version", 1)
        root.addProperty("app", c.packageName)
        val prefsJson = JsonObject()
        // Secure stores are included too, with their secret-looking entries already removed by
        // toJson.
        for (f in SECRET_FILES + PLAIN_FILES) prefsJson.add(f, toJson(prefs(c, f).all))
        root.add("prefs", prefsJson)
        // rulesJson must be valid JSON, or the parse exception reaches the caller.
        if (rulesJson != null) root.add("rules", JsonParser.parseString(rulesJson))
        val convs = JsonArray()
        val dir = File(c.filesDir, "conversations")
        // A missing folder gives an empty array, and an unreadable or malformed file is skipped.
        dir.listFiles { f -> f.name.endsWith(".json") }?.sortedBy { it.name }?.forEach { f ->
            try { convs.add(JsonParser.parseString(f.readText())) }
            catch (_: Exception) { }
        }
        root.add("conversations", convs)
        return root.toString()
    }

    /** Restore a file produced by [exportJson]. Returns (number of keys restored, rules JSON). */
    fun importJson(c: Context, text: String): Pair<Int, String?> {
        val root = JsonParser.parseString(text).asJsonObject
        // Any other format tag is rejected with IllegalArgumentException before any store is
        // written.
        require(root.get("format")?.asString == "fmd-settings") { "not a settings file" }
        var n = 0
        root.getAsJsonObject("prefs")?.let { pa ->
            for (f in SECRET_FILES + PLAIN_FILES) {
                val part = pa.getAsJsonObject(f) ?: continue
                // Imported keys are merged over existing ones. Keys absent from the file stay as
                // they are.
                val e = prefs(c, f).edit(); n += apply(e, part); e.apply()
            }
        }
        // Saved conversations come back as whole files. A name is accepted only as a plain one,
        // so a hand-edited file cannot get a write outside its folder.
        root.getAsJsonArray("conversations")?.forEach { el ->
            try {
                val o = el.asJsonObject
                val id = o.get("id").asString
                // Letters, digits and hyphens only, 1 to 40 characters, so no slash or dot can
                // reach the path.
                if (!id.matches(Regex("[0-9A-Za-z-]{1,40}"))) return@forEach
                val dir = File(c.filesDir, "conversations").apply { mkdirs() }
                File(dir, "$id.json").writeText(el.toString())
            } catch (_: Exception) { }
        }
        // The count covers preference keys only. Rules come back as raw JSON text, or null when
        // absent, for the caller to apply.
        return n to root.get("rules")?.toString()
    }
}

/*
 * Answers the assistant's tool calls that read or change its own voice, model, edition and speech
 * options. exec routes each call by name to a private handler, which reads and writes s and builds
 * its reply with Lt.ok or Lt.fail; names it does not handle return null. All reply text goes
 * through localized, which checks arabic() on every call. engineVoices stores the numbered list in
 * LtVoiceList.lastList, and setVoice later reads that list to resolve a number, so an engine's
 * voices must be listed before one can be picked by number.
 */
package com.privarix.app.lightning

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Locale

class LtSelf(
    private val c: Context,
    private val s: LightningSettings,
    private val voice: LightningVoice,
    private val arabic: () -> Boolean,
    private val speaking: (Boolean) -> Unit,
) {
    /**
     * Adds ".ar" or ".en" to the key at call time, so "s76" becomes "s76.ar" while arabic() is
     * true, then passes the arguments on to V.
     */
    private fun localized(k: String, vararg a: Any) =
        V("$k${if (arabic()) ".ar" else ".en"}", *a)
    private fun lang() = if (arabic()) "ar" else "en"
    /**
     * Returns null when the engine can be used, otherwise a spoken reason; a missing key is
     * checked first, and only "sherpa" also needs a model for the current language.
     */
    private fun usable(e: LtTts.Engine): String? = when {
        !s.ttsHasKey(e) -> localized("s76", e.brand)
        e.id == "sherpa" && LtSherpa.modelFor(c, lang()) == null -> localized("s77")
        else -> null
    }
    /**
     * Other engines look up the stored value by voice id or by name; with no match the raw stored
     * value is used, or "" when nothing is stored.
     */
    private fun currentVoiceName(e: LtTts.Engine): String {
        val l = lang()
        val v = s.ttsVoice(e.id, l)
        return when {
            e.id == "eleven" -> s.voiceName.ifBlank { "George" }
            e.id == "sherpa" -> if (l == "ar") "Kareem" else "Lessac"
            else -> e.voices.find { it.id == v || it.name == v }?.name ?: v.orEmpty()
        }
    }

    /**
     * A blank voice name gives the bare brand; otherwise the result reads "Brand (Voice)".
     */
    private fun label(e: LtTts.Engine) =
        currentVoiceName(e).let { if (it.isBlank()) e.brand else "${e.brand} ($it)" }

    // Temporarily switches to voiceId for the sample, then restores the previous voice.
    private suspend fun sample(engine: String, voiceId: String?, name: String): Boolean {
        val l = lang()
        // The old value is read before the switch so finally can put it back; a null old value is
        // restored as an empty string.
        val old = s.ttsVoice(engine, l)
        if (voiceId != null) s.setTtsVoice(engine, l, voiceId)
        speaking(true)
        // finally runs even if engineOnly throws or the coroutine is cancelled, so speaking never
        // stays true and the temporary voice is undone.
        return try { voice.engineOnly(engine, localized("s78", name)) } finally {
            speaking(false)
            if (voiceId != null) s.setTtsVoice(engine, l, old.orEmpty())
        }
    }

    suspend fun exec(call: LtCall): JsonObject? = when (call.name) {
        "get_assistant_settings" -> Lt.ok(summary())
        "list_voices" -> {
            val e = call.str("engine")
            // A blank engine runs the full listing, which also plays a sample on each usable
            // engine.
            if (e.isNotBlank()) engineVoices(e) else listVoices()
        }
        "list_models" -> listModels(call.str("provider"))
        "set_voice" -> setVoice(call.str("name"))
        "set_model" -> setModel(call.str("provider"), call.str("model"))
        "set_edition" -> setEdition(call.str("edition"))
        "preview_voice" -> preview(call.str("name"))
        "set_assistant_setting" -> setSetting(call.str("setting"), call.str("value"))
        else -> null
    }
    private fun engineVoices(id: String): JsonObject {
        // An "x:" id fails with the rest of the id followed by every engine brand.
        if (id.startsWith("x:")) return Lt.fail("${id.removePrefix("x:")}: ${LtTts.ENGINES.joinToString(", ") { it.brand }}")
        val e = LtTts.engine(id) ?: return Lt.fail(id)
        val list = e.voices.map { e.id to it }
        // The list is replaced even when it is empty, which drops any earlier numbered choice.
        LtVoiceList.lastList = list
        val st = usable(e)
        val state = if (st == null) "" else " ($st)"
        if (list.isEmpty()) return Lt.ok("${e.brand}$state")
        // Numbering starts at 1 to match setVoice's asked - 1 index, so two voices read "Brand: 1.
        // A, 2. B".
        val speak = "${e.brand}$state: " +
            list.withIndex().joinToString(", ") { (i, p) -> "${i + 1}. ${p.second.name}" }
        val data = JsonArray().also { a -> list.forEach { a.add(it.second.name) } }
        return Lt.ok(speak, data)
    }

    private suspend fun listVoices(): JsonObject {
        val ready = mutableListOf<String>()
        val missing = mutableListOf<String>()
        val data = JsonArray()
        // Engines are handled one at a time: an unusable engine is marked missing without a
        // sample, and a usable one plays a suspended sample first, so the call takes as long as
        // all the samples together. A failed sample also counts as missing.
        LtTts.ENGINES.forEach { e ->
            val reason = usable(e)
            val row = JsonObject().apply {
                addProperty("engine", e.id); addProperty("name", e.brand)
                addProperty("ready", reason == null)
                add("voices", JsonArray().also { a -> e.voices.forEach { a.add(it.name) } })
            }
            data.add(row)
            when {
                reason != null -> missing.add(e.brand)
                sample(e.id, null, label(e)) -> ready.add(label(e))
                else -> missing.add(e.brand)
            }
        }
        // Only engines with listed voices are named, each with its voice count.
        val named = LtTts.ENGINES
            .filter { it.voices.isNotEmpty() }
            .joinToString(", ") { "${it.brand} ${it.voices.size}" }
        // If s.voice matches no engine, the raw value is reported.
        val cur = LtTts.engine(s.voice)?.brand ?: s.voice
        val miss = if (missing.isEmpty()) "" else localized("s79", missing.joinToString(", "))
        return Lt.ok(localized("s80", ready.joinToString(", "), miss, named, cur), data)
    }

    private suspend fun preview(name: String): JsonObject {
        // A blank name falls back to the full listing and its samples.
        if (name.isBlank()) return listVoices()
        val t = LtVoiceCatalog.match(name) ?: return Lt.fail(localized("s81", name))
        val e = LtTts.engine(t.engine)!!
        usable(e)?.let { return Lt.fail(it) }
        // With no voiceId the sample plays the engine's current voice, so that voice's label is
        // spoken.
        val withName = if (t.voiceId == null) label(e) else t.name
        return if (sample(e.id, t.voiceId, withName)) Lt.ok(localized("s82", withName))
        else Lt.fail(localized("s83", withName, voice.lastError?.message ?: "?"))
    }

    private fun setVoice(name: String): JsonObject {
        // A plain number, or a number inside a short phrase, picks from the last listed voices.
        val asked = name.trim().toIntOrNull()
            ?: LtVoiceList.numberIn(name).takeIf { name.trim().length <= 12 }
        val list = LtVoiceList.lastList
        // A number outside the list, such as 5 when 3 were listed, falls through to name matching.
        if (asked != null && asked in 1..list.size) {
            val (eid, v) = list[asked - 1]
            val e = LtTts.engine(eid)!!
            usable(e)?.let { return Lt.fail(localized("s85", it)) }
            s.voice = e.id
            // A blank lang stores the voice for both "ar" and "en".
            if (v.lang.isBlank()) {
                s.setTtsVoice(e.id, "ar", v.id)
                s.setTtsVoice(e.id, "en", v.id)
            } else {
                s.setTtsVoice(e.id, v.lang, v.id)
            }
            // Clearing the list stops a later number from reusing an old listing.
            LtVoiceList.lastList = emptyList()
            return Lt.ok(localized("s86", v.name))
        }
        val t = LtVoiceCatalog.match(name) ?: return Lt.fail(localized("s84", name))
        val e = LtTts.engine(t.engine)!!
        usable(e)?.let { return Lt.fail(localized("s85", it)) }
        s.voice = e.id
        // A match without voiceId switches only the engine and keeps its stored voices.
        t.voiceId?.let {
            if (t.lang.isBlank()) {
                s.setTtsVoice(e.id, "ar", it)
                s.setTtsVoice(e.id, "en", it)
            } else {
                s.setTtsVoice(e.id, t.lang, it)
            }
        }
        return Lt.ok(localized("s86", if (t.voiceId == null) label(e) else t.name))
    }
    /**
     * Unknown ids give null; callers then fall back to s.provider.
     */
    private fun prov(id: String) = LtProviders.P.entries.firstOrNull { it.id == id }
    private fun pName(p: LtProviders.P) = when (p) {
        LtProviders.P.GEMINI -> "Gemini"
        LtProviders.P.OPENAI -> "OpenAI"
        LtProviders.P.GROQ -> "Groq"
    }

    private fun listModels(provider: String): JsonObject {
        val p = prov(provider) ?: s.provider
        val ms = LtProviders.models(p).map { it.id }
        // The warning is empty when a key for the provider exists.
        val warn = if (s.hasKey(p)) "" else localized("s87", pName(p))
        val msg = localized(
            "s88",
            pName(p), warn, ms.take(8).joinToString(", "),
            pName(s.provider), s.model(s.provider)
        )
        val data = JsonArray().also { a -> ms.forEach { a.add(it) } }
        return Lt.ok(msg, data)
    }

    private fun setModel(provider: String, model: String): JsonObject {
        var p = prov(provider)
        var id: String? = null
        if (model.isNotBlank()) {
            // With no provider given, the current provider's models come first, so on ties its
            // model is found first.
            val pool = (if (p != null) listOf(p) else listOf(s.provider) +
                LtProviders.P.entries.filter { it != s.provider })
                .flatMap { pp -> LtProviders.models(pp).map { pp to it.id } }
            val q = model.lowercase()
            // Matching tries an exact id, then the first id that ends with or contains the query
            // in pool order, then LtLocal.best(q, pool, 70); only the query is lowercased.
            val m = pool.find { it.second == q }
                ?: pool.find { it.second.endsWith(q) || it.second.contains(q) }
                ?: LtLocal.best(q, pool, 70) { it.second }?.first
            // A named provider with no matching model still switches the provider but leaves its
            // model as it was.
            if (m == null && p == null) return Lt.fail(localized("s89", model))
            if (m != null) { p = m.first; id = m.second }
        }
        val pp = p ?: s.provider
        // The key check comes before any write, so a failure leaves the settings unchanged.
        if (!s.hasKey(pp)) return Lt.fail(localized("s90", pName(pp)))
        s.provider = pp
        id?.let { s.setModel(pp, it) }
        return Lt.ok(localized("s91", pName(pp), s.model(pp)))
    }

    private fun setEdition(id: String): JsonObject {
        val e = LtEdition.entries.firstOrNull { it.id == id }
            ?: return Lt.fail(localized("s92"))
        s.edition = e
        val n = when (e) {
            LtEdition.LOCAL -> localized("s93")
            LtEdition.ADVANCED -> localized("s94")
            LtEdition.HYBRID -> localized("s95")
        }
        // The warning appears only for non-LOCAL editions while cloudReady() is false.
        val warn = if (e == LtEdition.LOCAL || s.cloudReady()) ""
        else localized("s96", pName(s.provider))
        return Lt.ok(localized("s97", n) + warn)
    }
    private fun setSetting(setting: String, value: String): JsonObject {
        when (setting) {
            "via_reader" -> {
                // Every value except "off" turns this on, even a blank one.
                s.viaReader = value != "off"
                return Lt.ok(if (s.viaReader) localized("s99") else localized("s100"))
            }
            "speech_rate" -> {
                // Speed is stored for the engine that LtVoicePlan.resolve picks, not for s.voice
                // itself.
                val id = LtVoicePlan.resolve(s.voice, s.edition, s.hasEleven)
                val cur = s.ttsSpeed(id)
                // From 1.0 "faster" gives 1.15; from 1.95 it gives 2.10, clamped to 2.0; text that
                // does not parse keeps the current speed.
                val v = when (value) {
                    "faster" -> cur + 0.15f
                    "slower" -> cur - 0.15f
                    "normal" -> 1f
                    else -> value.toFloatOrNull() ?: cur
                }.coerceIn(0.5f, 2f)
                s.setTtsSpeed(id, v)
                // espeak also gets a word rate, for example 165 × 1.15 = 189.75, truncated to 189.
                if (id == "espeak") s.espeakRate = (165 * v).toInt()
                if (id == "eleven") s.speed = v
                // Locale.US keeps a dot as the decimal separator, so 1.15 prints as "1.15".
                return Lt.ok(localized("s98", java.lang.String.format(Locale.US, "%.2f", v)))
            }
            "speech_recognition" -> {
                // Only "groq" is checked for a key; any other value is stored unchecked.
                if (value == "groq" && !s.hasSttKey())
                    return Lt.fail(localized("s105"))
                s.stt = value
                return Lt.ok(localized("s106", value))
            }
            "slow_fallback" -> {
                return when (value) {
                    "cartesia" -> {
                        if (!s.hasShared(KeyShare.P.CARTESIA))
                            Lt.fail(localized("s101"))
                        else {
                            s.slowSwitch = "cartesia"
                            Lt.ok(localized("s102"))
                        }
                    }
                    "phone" -> {
                        s.slowSwitch = "phone"
                        Lt.ok(localized("s103"))
                    }
                    else -> {
                        s.slowSwitch = ""
                        Lt.ok(localized("s104"))
                    }
                }
            }
            "sound_effects" -> {
                // As with via_reader, only "off" turns sound effects off.
                s.sfx = value != "off"
                return Lt.ok(if (s.sfx) "Sound effects are on."
                else "Sound effects are off.")
            }
        }
        // Reached only for setting names that no branch handles.
        return Lt.fail("unknown setting")
    }

    private fun summary(): String {
        // If s.voice matches no engine, the raw value stands in for the label.
        val voiceName = LtTts.engine(s.voice)?.let { label(it) } ?: s.voice
        val ed = when (s.edition) {
            LtEdition.LOCAL -> localized("s107")
            LtEdition.ADVANCED -> localized("s108")
            LtEdition.HYBRID -> localized("s109")
        }
        val pk = if (s.viaReader) localized("s110") else localized("s111")
        return localized("s112", ed, voiceName, pName(s.provider), s.model(s.provider), pk)
    }

}

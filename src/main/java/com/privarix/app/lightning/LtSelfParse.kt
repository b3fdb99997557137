/*
 * Turns one utterance into at most one LtCall by normalizing it once with norm and then trying
 * fixed rules in order: YouTube playback, voice list, pick, preview and change, model list and
 * change, edition, assistant settings, then a settings read-back. The first rule that matches
 * returns, so the order of the checks decides what wins. Arguments go through args, which drops
 * blank values. The numbered voice pick reads LtVoiceList.lastList, so it only applies after a
 * voice list has been filled.
 */
package com.privarix.app.lightning

import com.google.gson.JsonObject

/**
 * Parses an utterance into one call over the assistant's own voice, model,
 * edition and settings (or a YouTube playback), or null.
 */
object LtSelfParse {
    /** Normalize once: lowercase, strip tashkeel and tatweel, fold
     *  alef-maqsura and ta-marbuta, collapse whitespace. */
    fun norm(s0: String): String {
        // Lowercasing happens first because every pattern in parse is matched against this
        // normalized form.
        var s = s0.lowercase()
        // Drops U+064B through U+0652 and U+0640.
        s = s.replace(Regex("[\u064B-\u0652\u0640]"), "") // tashkeel + tatweel
        // The chain also maps U+0649 to U+064A and U+0629 to U+0647, so both spellings meet the
        // same patterns.
        s = s.replace(Regex(V("sv0")), V("sv1"))
            .replace('\u0649', '\u064A')
            .replace('\u0629', '\u0647')
        s = s.replace(Regex(V("sv2")), " ")
        // Whitespace runs become one space and the ends are trimmed, e.g. "  a \t b " gives "a b".
        return s.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Values are trimmed, and null or blank ones are skipped, e.g. "a" to " x " with "b" to ""
     * gives {"a":"x"}.
     */
    private fun args(vararg kv: Pair<String, String?>): JsonObject {
        val o = JsonObject()
        for ((k, v) in kv) if (!v.isNullOrBlank()) o.addProperty(k, v.trim())
        return o
    }

    private fun has(t: String, re: String): Boolean = Regex(re).containsMatchIn(t)

    /**
     * Padding with spaces lets space-anchored patterns match at either end.
     */
    private fun strip(t: String, vararg res: String): String {
        var x = " $t "
        for (r in res) {
            val re = Regex(r)
            var prev: String
            // Each pattern is replaced repeatedly until the text stops changing, which also
            // removes matches that a previous pass formed.
            do { prev = x; x = x.replace(re, " ") } while (x != prev)
        }
        return x.replace(Regex("\\s+"), " ").trim()
    }

    private val VERB_CHANGE = V("sv3")
    private val PROVIDERS = V("sv4")

    /** @return a call to run, or null. */
    fun parse(text: String): LtCall? {
        val t = norm(text)
        if (t.isEmpty()) return null
        // YouTube is checked before anything else, so a playback request never reaches the voice
        // or model rules.
        youtube(t)?.let { return it }

        // Voice list + pick.
        val isVoice = has(t, V("sv5"))
        if (isVoice && has(t, V("sv6")) && has(t, V("sv7"))) {
            return LtCall("list_voices", LtVoiceList.engineIn(t)?.let { args("engine" to it) } ?: JsonObject())
        }
        LtVoiceList.lastList.takeIf { it.isNotEmpty() }?.let {
            // Only a short utterance of at most 12 characters counts as picking a number from the
            // last list.
            LtVoiceList.numberIn(t)?.let { n -> if (t.length <= 12) return LtCall("set_voice", args("name" to n.toString())) }
        }
        if (isVoice && has(t, V("sv8"))) {
            return LtCall("preview_voice", args("name" to strip(t, V("sv9"), V("sv10"))))
        }
        // If the stripped remainder is blank, no call is made here and the utterance falls through
        // to the model rules.
        if (has(t, VERB_CHANGE) && has(t, V("sv11")) && !has(t, V("sv12"))) {
            val field = strip(t, VERB_CHANGE, V("sv13"), V("sv14"))
            if (field.isNotBlank()) return LtCall("set_voice", args("name" to field))
        }

        // Model: change or list its catalog.
        if (has(t, V("sv15")) && has(t, V("sv16"))) {
            // If no provider is found, args omits it and the call carries empty arguments.
            return LtCall("list_models", args("provider" to providerOf(t)))
        }
        // A provider name only counts as a whole word, bounded by spaces or by the ends of the
        // string.
        if (has(t, VERB_CHANGE) && (has(t, V("sv17")) || has(t, "(^| )($PROVIDERS)( |$)"))
            && !has(t, V("sv18"))
        ) {
            val provider = providerOf(t)
            val f = strip(t, VERB_CHANGE, V("sv19", PROVIDERS))
            if (provider != null || f.isNotBlank()) {
                // Spaces in the remainder become hyphens, and a remainder shorter than two
                // characters is dropped. If there is no provider and no remainder, the utterance
                // falls through.
                return LtCall("set_model", args("provider" to provider, "model" to f.replace(' ', '-').takeIf { it.length >= 2 }))
            }
        }
        // Edition.
        val ed = when {
            has(t, V("sv20")) -> "local"
            has(t, V("sv21")) -> "advanced"
            has(t, V("sv22")) -> "hybrid"
            else -> null
        }
        // Mentioning an edition alone does not switch it; one of these two patterns must also
        // match.
        if (ed != null && (has(t, VERB_CHANGE) || has(t, V("sv23")))) {
            return LtCall("set_edition", args("edition" to ed))
        }
        // Assistant settings + read-back.
        if (has(t, V("sv24"))) return LtCall("set_assistant_setting", args("setting" to "speech_rate", "value" to "normal"))
        if (has(t, V("sv25"))) return LtCall("set_assistant_setting", args("setting" to "speech_rate", "value" to "faster"))
        if (has(t, V("sv26"))) return LtCall("set_assistant_setting", args("setting" to "speech_rate", "value" to "slower"))
        if (has(t, V("sv27"))) {
            // The value is on unless the second pattern also matches.
            val v = if (has(t, V("sv28"))) "off" else "on"
            return LtCall("set_assistant_setting", args("setting" to "via_reader", "value" to v))
        }
        if (has(t, V("sv29"))) {
            val v = when {
                has(t, V("sv30")) -> "cartesia"
                has(t, V("sv31")) -> "phone"
                has(t, V("sv32")) -> "off"
                else -> null
            }
            // If no value pattern matches, the utterance falls through to the later rules instead
            // of returning.
            if (v != null) return LtCall("set_assistant_setting", args("setting" to "slow_fallback", "value" to v))
        }
        if (has(t, V("sv33"))) {
            val v = when {
                has(t, V("sv34")) -> "groq"
                has(t, V("sv35")) -> "phone"
                has(t, V("sv36")) -> "auto"
                else -> null
            }
            if (v != null) return LtCall("set_assistant_setting", args("setting" to "speech_recognition", "value" to v))
        }
        if (has(t, V("sv37"))) return LtCall("get_assistant_settings", JsonObject())
        // Null when no rule matched.
        return null
    }

    /**
     * The first match wins: gemini, then openai, then groq.
     */
    fun providerOf(t: String): String? = when {
        has(t, V("sv38")) -> "gemini"
        has(t, V("sv39")) -> "openai"
        has(t, V("sv40")) -> "groq"
        else -> null
    }

    /** YouTube playback intent; returns [LtCall] `play_youtube_video`. */
    fun youtube(t: String): LtCall? {
        val site = has(t, V("sv41"))
        val play = has(t, V("sv42"))
        val media = has(t, V("sv43"))
        // Both a play match and either a site or a media match are required.
        if (!play || !(site || media)) return null
        var rest = strip(t, V("sv44"), V("sv45"), V("sv46"), V("sv47"))
        var channel = ""
        // The fallback pattern runs only when the first finds nothing. Both run on the same
        // space-padded string that the substring below slices.
        val m = Regex(V("sv48")).find(" $rest") ?: Regex(V("sv49")).find(" $rest")
        if (m != null) {
            channel = m.groupValues.last().trim()
            // The title is the text before the match start, e.g. a match at index 10 keeps the
            // first 10 characters, trimmed.
            rest = (" $rest").substring(0, m.range.first).trim()
        }
        rest = strip(rest, V("sv50"))
        val title = rest
        // If only one of title and channel is empty, args omits the empty one.
        if (title.isBlank() && channel.isBlank()) return null
        return LtCall("play_youtube_video", args("title" to title, "channel" to channel))
    }
}

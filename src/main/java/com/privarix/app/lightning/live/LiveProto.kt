/*
 * Builds and reads the JSON messages of a Live bidirectional WebSocket session, without opening
 * any connection itself. setup() produces the opening message from a model name, system text and a
 * tool list, which tools() and compactSfx() prepare from a base catalog plus liveTools(). audio(),
 * video(), text(), note(), event(), audioEnd() and toolResponse() wrap later client input as JSON
 * strings. parse() turns each incoming server message into a list of Ev values in a fixed order,
 * and takeSentences() cuts streamed text into speakable pieces. The object holds no mutable state;
 * the only state touched is the StringBuilder a caller passes to takeSentences().
 */
package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtCall
import com.privarix.app.lightning.LtTools
import com.privarix.app.lightning.LtTts
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64

/** Pure wire helpers for the Gemini Live BidiGenerateContent WebSocket. No
 *  Android or network deps — everything here is JSON ⇄ plain data. */
object LiveProto {

    const val CHARACTER_LINE = "character_line"
    const val IDENTITY = "- IDENTITY: Your name is Lightning AI (\u0644\u0627\u064a\u062a\u0646\u0646\u0642 \u0627\u064a \u0622\u064a). You are currently in Lightning Live mode, the live voice conversation mode of Future magic Droid Max. Never call yourself \"Lightning Live\"; if asked your name say Lightning AI."
    const val SPEECH_HINT = "- SPEECH: Emirati/Gulf mate voice \u2014 always colloquial (\u0634\u0648\u060c \u0644\u064a\u0634\u060c \u0632\u064a\u0646\u060c \u0648\u0627\u064a\u062f), never formal \u0641\u0635\u062d\u0649 unless asked. Mirror his mood (playful/comic/sarcastic/heated) without slurs. He mixes Gulf Arabic with English app/tech words: keep those in English. Reply 1\u20133 short spoken sentences in his dialect."

    // Names of the tools added by liveTools().
    const val PLAY_SOUND = "play_sound"
    const val STOP_LIVE = "stop_live"
    const val TAP_AT = "tap_at"
    const val SWIPE = "swipe_at"
    const val TAP_ELEMENT = "tap_element"

    const val SLOW_REPLY_MS = 3500L
    /**
     * Voice-activity padding and silence lengths in milliseconds, sent by setup() as
     * prefixPaddingMs and silenceDurationMs.
     */
    const val VAD_PREFIX_MS = 200
    const val VAD_SILENCE_MS = 400

    /**
     * Model ids for a session; setup() sends the chosen one prefixed with models/.
     */
    val MODELS = listOf(
        "gemini-3.1-flash-live-preview",
        "gemini-3.8-live",
        "gemini-2.5-flash-native-audio-latest",
    )
    /** The first two [MODELS]. */
    val FAST = setOf("gemini-3.1-flash-live-preview", "gemini-3.8-live")
    /**
     * Voice names are the ids of LtTts.GEMINI_VOICES; setup() sends the chosen one as
     * prebuiltVoiceConfig.voiceName.
     */
    val VOICES = LtTts.GEMINI_VOICES.map { it.id }

    /** Models known to accept enableAffectiveDialog; see [affective]. */
    val AFFECTIVE_OK = setOf(
        "gemini-2.5-flash-native-audio-latest",
        "gemini-2.5-flash-native-audio-preview-09-2025",
    )

    /** Language codes for the input audio transcription. */
    val INPUT_LANGS = listOf("ar-AE", "en-US")

    /** Tools that get a "confirmed" parameter in [tools]. */
    val NEEDS_SPOKEN_YES = LtTools.SENSITIVE

    const val IN_RATE = 16000      // input PCM sample rate
    const val OUT_RATE = 24000     // output PCM sample rate
    /**
     * Both endpoints end in key= so the API key is appended directly; URL_ALPHA is the same
     * service on the v1alpha path.
     */
    const val URL = "wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent?key="
    const val URL_ALPHA = "wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1alpha.GenerativeService.BidiGenerateContent?key="

    /** Splits finished pieces of text off the front of [buf]. With [flush]=true
     *  the trimmed rest of the buffer is returned as a last piece too. */
    fun takeSentences(buf: StringBuilder, flush: Boolean, min: Int = 6): List<String> {
        val out = mutableListOf<String>()
        // Each pass takes the earliest break whose end lies at least min characters into the
        // buffer, so a short lead such as "Hi. " is not cut off alone. A comma or semicolon break
        // is only accepted when it ends at position 80 or later; otherwise the search moves on to
        // a later break. A newline break trims to nothing, so it always counts as a hard break.
        while (true) {
            // Prefer full stops/qmarks (+newlines). A soft cut at a comma or
            // semicolon (followed by whitespace) is only taken once the piece
            // reaches 80 chars.
            val m = Regex("[.!?\u061f]+[\\s\u00a0]+|\n+|[\u060c,;\u061b]\\s+")
                .findAll(buf).firstOrNull { it.range.last + 1 >= min && !(it.value.trim().firstOrNull() in setOf(',', '\u060c', ';', '\u061b') && it.range.last + 1 < 80) } ?: break
            // Worked example: buf "Hi. How are you? Fine" with min 6 skips the break ending at 4
            // and cuts at 17. That gives "Hi. How are you?" and leaves "Fine", which only comes
            // out when flush is true.
            val s = buf.substring(0, m.range.last + 1).trim()
            // Removing the taken text makes the next search start at the new front, so range.last
            // + 1 stays the piece length; a piece that trims to empty is dropped.
            buf.delete(0, m.range.last + 1)
            if (s.isNotEmpty()) out.add(s)
        }
        // With flush the buffer is always left empty, even when the rest is only whitespace.
        if (flush) { val r = buf.toString().trim(); buf.setLength(0); if (r.isNotEmpty()) out.add(r) }
        return out
    }

    /**
     * && binds tighter than ||, so a model in AFFECTIVE_OK is always accepted. Any other model
     * qualifies only if its id contains native-audio and does not start with gemini-3, so a
     * gemini-3 native-audio id outside the set gets false.
     */
    fun affective(model: String) = model in AFFECTIVE_OK || model.contains("native-audio") && !model.startsWith("gemini-3")

    /**
     * Schema node for one parameter; an empty desc still writes an empty description.
     */
    private fun prop(type: String, desc: String) =
        JsonObject().apply { addProperty("type", type); addProperty("description", desc) }

    /**
     * Declaration of one function in the shape setup() places under functionDeclarations: an
     * object schema whose properties come from props in map order and whose required list is req.
     */
    private fun fn(name: String, desc: String, props: Map<String, JsonObject>, req: List<String>) = JsonObject().apply {
        addProperty("name", name); addProperty("description", desc)
        add("parameters", JsonObject().apply {
            addProperty("type", "object")
            add("properties", JsonObject().apply { props.forEach { (k, v) -> add(k, v) } })
            add("required", JsonArray().apply { req.forEach { add(it) } })
        })
    }

    // Tools a Live session adds on top of the base catalog.
    fun liveTools(): List<JsonObject> = listOf(
        fn(PLAY_SOUND,
            "Play a REAL recorded sound right now, loud and clear: call it whenever the user asks for a sound (\"give me a dog sound\", \"you are a dog\", any animal or sound by name) and whenever YOU laugh (name=laugh). Never for plain chat. Do not imitate the sound with your voice and do not mention the tool.",
            mapOf("name" to prop("string",
                "dog, cat, lion, rooster, horse, cow, sheep, goat, camel, donkey, chicken, duck, frog, elephant, monkey, owl, wolf, laugh, applause, cheer, or any effect id")),
            listOf("name")),
        fn(STOP_LIVE,
            "End this Lightning Live conversation. Call it when the user asks to stop the conversation or stop Lightning Live; then say a very short goodbye (the session closes right after it).",
            emptyMap(), emptyList()),
        fn(TAP_AT,
            "Tap a point of the phone screen that is being shared with you (screen mode only). x and y are 0..1000 of the last shared screen image (0,0 = top left). Works in games too, with about a second of delay.",
            mapOf(
                "x" to prop("integer", "0..1000 from the left"),
                "y" to prop("integer", "0..1000 from the top"),
                "long" to prop("boolean", "true for a long press")),
            listOf("x", "y")),
        fn(SWIPE,
            "Swipe on the shared screen from (x1,y1) to (x2,y2), all 0..1000 of the last shared image.",
            mapOf(
                "x1" to prop("integer", ""), "y1" to prop("integer", ""),
                "x2" to prop("integer", ""), "y2" to prop("integer", ""),
                "ms" to prop("integer", "duration, default 300")),
            listOf("x1", "y1", "x2", "y2")),
        fn(TAP_ELEMENT,
            "Tap a button or item on the current screen by its text or accessibility label (no screen sharing needed; also finds items further down lists). Give the name as heard; if it fails the result lists the elements on screen: retry once with the closest exact name, or call list_screen_elements.",
            mapOf("description" to prop("string", "the element's text or label")),
            listOf("description")),
    )

    /** [base] with a "confirmed" flag added to every sensitive tool, followed by [liveTools]. */
    fun tools(base: List<JsonObject>): List<JsonObject> = base.map { orig ->
        var f = orig
        // Only sensitive tools are deep-copied before the change, so the base catalog objects are
        // never modified and all other tools pass on as the same objects.
        if (f.get("name").asString in NEEDS_SPOKEN_YES) {
            f = f.deepCopy()
            // A tool declared without parameters gets an empty object schema so the confirmed flag
            // has a place to go; confirmed is never added to required.
            val params = f.getAsJsonObject("parameters") ?: JsonObject().also {
                f.add("parameters", it)
                it.addProperty("type", "object")
                it.add("properties", JsonObject())
            }
            params.getAsJsonObject("properties")
                .add("confirmed", prop("boolean", "true only after the user said yes aloud to this exact action"))
        }
        // The result holds the base tools in their order, followed by the five liveTools()
        // entries.
        f
    } + liveTools()

    /** Drops the enum of play_sound_effect's "effect" parameter and leaves a short description instead. */
    fun compactSfx(tools: List<JsonObject>): List<JsonObject> = tools.map { orig ->
        if (orig.get("name")?.asString == "play_sound_effect") {
            // The change is made on a copy; if parameters, properties or effect is absent the copy
            // comes back unchanged, and tools with other names pass through as the same objects.
            orig.deepCopy().apply {
                getAsJsonObject("parameters")?.getAsJsonObject("properties")?.getAsJsonObject("effect")?.let { e ->
                    e.remove("enum")
                    e.addProperty("description",
                        "Effect id from the effects list in your instructions (e.g. laugh, applause, drumroll, dog)")
                }
            }
        } else orig
    }

    /**
     * Builds the single setup message that configures the session's model, voice, instructions,
     * tools, transcription, activity detection and resumption.
     */
    fun setup(
        model: String,
        system: String,
        tools: List<JsonObject>,
        voice: String?,
        resume: String?,
        affective: Boolean = false,
        search: Boolean = true,
    ): String = JsonObject().apply {
        add("setup", JsonObject().apply {
            addProperty("model", "models/$model")
            add("generationConfig", JsonObject().apply {
                add("responseModalities", JsonArray().apply { add("AUDIO") })
                // enableAffectiveDialog is only written when affective is true; affective(model)
                // is the check that decides which models accept it.
                if (affective) addProperty("enableAffectiveDialog", true)
                // A null or blank voice leaves speechConfig out entirely, so no voice is
                // requested.
                if (!voice.isNullOrBlank()) {
                    add("speechConfig", JsonObject().apply {
                        add("voiceConfig", JsonObject().apply {
                            add("prebuiltVoiceConfig", JsonObject().apply { addProperty("voiceName", voice) })
                        })
                    })
                }
            })
            add("systemInstruction", JsonObject().apply {
                add("parts", JsonArray().apply { add(JsonObject().apply { addProperty("text", system) }) })
            })
            // The function declarations sit in one tools entry; when search is true, a second
            // entry adds googleSearch beside them.
            add("tools", JsonArray().apply {
                add(JsonObject().apply {
                    add("functionDeclarations", JsonArray().apply { tools.forEach { add(it) } })
                })
                if (search) add(JsonObject().apply { add("googleSearch", JsonObject()) })
            })
            // Input transcription is requested with the INPUT_LANGS codes and output transcription
            // with an empty object; parse() reports these as Heard and Said.
            add("inputAudioTranscription", JsonObject().apply {
                add("languageCodes", JsonArray().apply { INPUT_LANGS.forEach { add(it) } })
            })
            add("outputAudioTranscription", JsonObject())
            // Activity detection starts readily on speech (high start sensitivity) and ends a turn
            // less eagerly (low end sensitivity), using the VAD_PREFIX_MS and VAD_SILENCE_MS
            // values.
            add("realtimeInputConfig", JsonObject().apply {
                add("automaticActivityDetection", JsonObject().apply {
                    addProperty("startOfSpeechSensitivity", "START_SENSITIVITY_HIGH")
                    addProperty("endOfSpeechSensitivity", "END_SENSITIVITY_LOW")
                    addProperty("prefixPaddingMs", VAD_PREFIX_MS)
                    addProperty("silenceDurationMs", VAD_SILENCE_MS)
                })
            })
            add("contextWindowCompression", JsonObject().apply { add("slidingWindow", JsonObject()) })
            // sessionResumption is always sent, even for a fresh session, and its updates come
            // back from parse() as Resume; a non-blank resume adds the handle that continues an
            // earlier session.
            add("sessionResumption", JsonObject().apply {
                if (!resume.isNullOrBlank()) addProperty("handle", resume)
            })
        })
    }.toString()

    /**
     * The whole array is encoded without copying; only a sub-range is copied first, and off + len
     * must stay within b.
     */
    private fun b64(b: ByteArray, off: Int = 0, len: Int = b.size): String =
        Base64.getEncoder().encodeToString(if (off == 0 && len == b.size) b else b.copyOfRange(off, off + len))

    /**
     * Only the first len bytes of pcm are sent, so a reused buffer can be passed with the count
     * actually filled; the mime rate equals IN_RATE. Base64 output has no characters that need
     * JSON escaping, so plain concatenation yields valid JSON.
     */
    fun audio(pcm: ByteArray, len: Int): String =
        "{\"realtimeInput\":{\"audio\":{\"data\":\"" + b64(pcm, 0, len) + "\",\"mimeType\":\"audio/pcm;rate=16000\"}}}"

    fun video(jpeg: ByteArray): String =
        "{\"realtimeInput\":{\"video\":{\"data\":\"" + b64(jpeg) + "\",\"mimeType\":\"image/jpeg\"}}}"

    /**
     * Unlike note() and event(), the text goes out as realtime input rather than as a
     * clientContent turn; Gson escapes t.
     */
    fun text(t: String): String = JsonObject().apply {
        add("realtimeInput", JsonObject().apply { addProperty("text", t) })
    }.toString()

    /** A user turn that does not complete the turn. */
    fun note(t: String): String = JsonObject().apply {
        add("clientContent", JsonObject().apply {
            add("turns", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("role", "user")
                    add("parts", JsonArray().apply { add(JsonObject().apply { addProperty("text", t) }) })
                })
            })
            // With turnComplete false the text is added as a user turn without ending it; event()
            // differs only in this flag.
            addProperty("turnComplete", false)
        })
    }.toString()

    /** A user turn that completes the turn. */
    fun event(t: String): String = JsonObject().apply {
        add("clientContent", JsonObject().apply {
            add("turns", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("role", "user")
                    add("parts", JsonArray().apply { add(JsonObject().apply { addProperty("text", t) }) })
                })
            })
            addProperty("turnComplete", true)
        })
    }.toString()

    /**
     * Marks the end of the audio stream sent through audio().
     */
    fun audioEnd(): String = "{\"realtimeInput\":{\"audioStreamEnd\":true}}"

    /**
     * Answers the calls parsed into Ev.Tools: each result goes back under the name of its call,
     * and the id is copied only when the call had one.
     */
    fun toolResponse(results: List<Pair<LtCall, JsonObject>>): String = JsonObject().apply {
        add("toolResponse", JsonObject().apply {
            add("functionResponses", JsonArray().apply {
                results.forEach { (c, r) ->
                    add(JsonObject().apply {
                        c.id?.let { addProperty("id", it) }
                        addProperty("name", c.name)
                        add("response", r)
                    })
                }
            })
        })
    }.toString()

    /**
     * One server message can yield several events, always in this order: SetupComplete, audio
     * chunks in part order, Heard, Said, Interrupted, TurnComplete, Tools, Cancel, Resume, GoAway,
     * Error, then VoiceStart or VoiceEnd. A message with none of these keys yields an empty list.
     */
    fun parse(json: String): List<Ev> {
        // Text that is not JSON, or JSON that is not an object, becomes a single Ev.Error("bad
        // json") instead of throwing.
        val o = try {
            JsonParser.parseString(json).asJsonObject
        } catch (e: Exception) {
            return listOf(Ev.Error("bad json"))
        }
        val ev = mutableListOf<Ev>()
        if (o.has("setupComplete")) ev.add(Ev.SetupComplete)
        o.getAsJsonObject("serverContent")?.let { sc ->
            sc.getAsJsonObject("modelTurn")?.getAsJsonArray("parts")?.forEach { p ->
                p.asJsonObject.getAsJsonObject("inlineData")?.let { d ->
                    if (d.get("mimeType")?.asString?.startsWith("audio/") == true) {
                        // Only parts whose inlineData mime type starts with audio/ are decoded;
                        // text parts and other inline data are skipped.
                        ev.add(Ev.Audio(Base64.getDecoder().decode(d.get("data").asString)))
                    }
                }
            }
            sc.getAsJsonObject("inputTranscription")?.get("text")?.asString?.let {
                // Blank transcript fragments are dropped, for input and output alike.
                if (it.isNotBlank()) ev.add(Ev.Heard(it))
            }
            sc.getAsJsonObject("outputTranscription")?.get("text")?.asString?.let {
                if (it.isNotBlank()) ev.add(Ev.Said(it))
            }
            if (sc.get("interrupted")?.asBoolean == true) ev.add(Ev.Interrupted)
            if (sc.get("turnComplete")?.asBoolean == true) ev.add(Ev.TurnComplete)
        }
        o.getAsJsonObject("toolCall")?.getAsJsonArray("functionCalls")?.let { a ->
            ev.add(Ev.Tools(a.map {
                val fo = it.asJsonObject
                // A call without args gets an empty object, and one without id keeps a null id,
                // which toolResponse() then leaves out.
                LtCall(fo.get("name").asString, fo.getAsJsonObject("args") ?: JsonObject(), fo.get("id")?.asString)
            }))
        }
        o.getAsJsonObject("toolCallCancellation")?.getAsJsonArray("ids")?.let { ids ->
            ev.add(Ev.Cancel(ids.map { it.asString }))
        }
        o.getAsJsonObject("sessionResumptionUpdate")?.let { u ->
            // Only an explicit resumable=false withholds the new handle.
            if (u.get("resumable")?.asBoolean != false) {
                // A resumption update without newHandle adds no event.
                u.get("newHandle")?.asString?.let { ev.add(Ev.Resume(it)) }
            }
        }
        o.getAsJsonObject("goAway")?.let {
            // A goAway without timeLeft gives an empty string.
            ev.add(Ev.GoAway(it.get("timeLeft")?.asString ?: ""))
        }
        o.getAsJsonObject("error")?.let {
            // The whole error object is kept as JSON text, cut to its first 300 characters.
            ev.add(Ev.Error(it.toString().take(300)))
        }
        // A top-level voiceActivity takes precedence over one nested in serverContent; any type
        // other than the two handled adds nothing.
        val va = o.getAsJsonObject("voiceActivity") ?: o.getAsJsonObject("serverContent")?.getAsJsonObject("voiceActivity")
        va?.get("type")?.asString?.let {
            when (it) {
                "ACTIVITY_START" -> ev.add(Ev.VoiceStart)
                "ACTIVITY_END" -> ev.add(Ev.VoiceEnd)
            }
        }
        return ev
    }

    /**
     * Events returned by parse(): the objects carry no data, and each data class carries the
     * decoded audio, text, handle, ids or calls of one message part.
     */
    sealed class Ev {
        data class Audio(val pcm: ByteArray) : Ev()
        data class Cancel(val ids: List<String>) : Ev()
        data class Error(val text: String) : Ev()
        data class GoAway(val left: String) : Ev()
        data class Heard(val text: String) : Ev()
        object Interrupted : Ev()
        data class Resume(val handle: String) : Ev()
        data class Said(val text: String) : Ev()
        object SetupComplete : Ev()
        data class Tools(val calls: List<LtCall>) : Ev()
        object TurnComplete : Ev()
        object VoiceEnd : Ev()
        object VoiceStart : Ev()
    }
}

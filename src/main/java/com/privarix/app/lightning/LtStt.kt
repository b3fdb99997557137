package com.privarix.app.lightning

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Speech-recognition hints built from the installed app labels and common
 * brand names, plus prompts for the Whisper and Gemini transcription paths.
 * The hint list is cached for a minute.
 */
object LtStt {

    // Policy line for mixed Gulf Arabic / English commands.
    const val MIXED = "- The user often mixes Gulf Arabic and English in one sentence (\"افتح WhatsApp\"), and spells model names as letters plus digits (\"V 5\" = V5, \"Magic V5\"). Treat transliterated English words (واتساب، يوتيوب، سيتنقز) as the English names; when a heard name is close to an installed app (list_apps), use that app."

    /**
     * Holds the write time in millis and the full merged list. It is volatile so a refresh on the
     * background thread is visible to hintsNow callers.
     */
    @Volatile
    private var cache: Pair<Long, List<String>>? = null

    val TERMS = listOf(
        "WhatsApp", "YouTube", "Instagram", "TikTok", "Snapchat", "Telegram",
        "Gmail", "Google", "Chrome", "Maps", "Settings", "Wi-Fi", "Bluetooth",
        "TalkBack", "Lightning", "Live", "Gemini", "ChatGPT",
        "Honor", "Magic V5", "Samsung", "Galaxy", "iPhone", "Pixel", "Shizuku",
    )

    /** Up to [max] recognition hints: installed app labels merged with
     *  [TERMS]. Reads the installed-app index unless the cache is less than
     *  a minute old. */
    fun hints(c: Context, max: Int = 100): List<String> {
        // Read once so the freshness check and the returned list come from the same snapshot.
        val cached = cache
        // Example: a cache written at t=1000 is reused until t=60999 and rebuilt from t=61000.
        if (cached != null && System.currentTimeMillis() - cached.first < 60_000) return cached.second.take(max)
        // If the app index fails, the result is TERMS alone rather than an error.
        val apps = try { LtApps.index(c).flatMap { it.labels } } catch (_: Exception) { emptyList() }
        val all = merge(apps, TERMS)
        // The untrimmed list is cached, so a later call with a larger max is not cut short.
        cache = System.currentTimeMillis() to all
        return all.take(max)
    }

    /**
     * Set while a background refresh runs, so at most one refresh thread exists at a time.
     */
    private val refreshing = AtomicBoolean(false)

    /** Warm the cache on a background thread, so [hintsNow] only reads it.
     *  Does nothing while the cache is fresh or a refresh is running. */
    fun prefetch(c: Context) {
        val cached = cache
        if ((cached == null || System.currentTimeMillis() - cached.first >= 60_000) &&
            refreshing.compareAndSet(false, true)) {
            // The thread keeps only the application context.
            val app = c.applicationContext
            // The flag is cleared even when hints throws, so a later prefetch can retry.
            Thread({ try { hints(app) } catch (_: Throwable) {}; refreshing.set(false) }, "lt-stt-hints")
                .apply { priority = 4 }.start()
        }
    }

    /** Listen-start path: never reads the app index itself, returns the
     *  cache (or the brands) immediately and warms it in the background. */
    fun hintsNow(c: Context, max: Int = 100): List<String> {
        // Snapshot taken before prefetch, so the very first call returns TERMS while the refresh
        // runs.
        val cached = cache
        prefetch(c)
        return pickNow(cached?.second, max)
    }

    /** Selection half of [hintsNow]: the cached vocabulary when present,
     *  [TERMS] otherwise. */
    fun pickNow(cached: List<String>?, max: Int = 100): List<String> = (cached ?: TERMS).take(max)

    /** Dedup case-insensitively, keep labels of 2 to 30 characters, and order
     *  Latin-lettered labels first, then [terms], then the remaining labels. */
    fun merge(apps: List<String>, terms: List<String>): List<String> {
        val seen = HashSet<String>()
        val out = mutableListOf<String>()
        val clean = apps.map { it.trim() }.filter { it.length in 2..30 }
        // clean appears twice. The Latin-lettered labels go first, and the final pass adds the
        // rest that seen has not already taken. Example: apps [WhatsApp, واتساب] and terms
        // [WhatsApp, YouTube] give [WhatsApp, YouTube, واتساب].
        for (x in clean.filter { x -> x.any { it in 'A'..'Z' || it in 'a'..'z' } } + terms + clean) {
            // The first spelling of a case-insensitive duplicate wins.
            if (seen.add(x.lowercase())) out.add(x)
        }
        return out
    }

    /** Initial prompt for Whisper: a mixed-language seed followed by as many
     *  hints as fit within 600 characters. */
    fun whisperPrompt(hints: List<String>): String {
        val sb = StringBuilder("افتح WhatsApp. ")  // seed: Arabic + Latin in one register
        // Stops at the first hint that would pass 600, even if later ones are shorter. The ", "
        // separators are not counted in the check.
        for (h in hints) { if (sb.length + h.length > 600) break; sb.append(h).append(", ") }
        // Drop the trailing separator before the closing period.
        return sb.toString().trimEnd(',', ' ') + "."
    }

    /** Prompt for the Gemini audio-transcription path, listing up to 80
     *  hints. */
    fun geminiPrompt(hints: List<String>): String {
        val names = hints.take(80).joinToString(", ")
        return "Transcribe this short voice command exactly as spoken. " +
            "The speaker mixes Gulf Arabic and English in one sentence: " +
            "write Arabic words in Arabic script and English app names, " +
            "brands and model names in Latin letters as they are normally " +
            "written (e.g. افتح WhatsApp, Honor Magic V5). Letters spelled " +
            "next to digits belong together (\"V 5\" = V5). Names on this " +
            "phone: $names. Output only the transcript, nothing " +
            "else. If there is no speech, output nothing."
    }

    /** Gemini audio transcription: WAV bytes in, transcript out. Returns null
     *  when every model fails or the answer is empty. */
    fun gemini(
        key: String, wav: ByteArray, hints: List<String>,
        // Tried in order; a failed request or non-2xx answer moves to the next one.
        models: List<String> = listOf("gemini-flash-lite-latest", "gemini-flash-latest"),
        // Injected transport; defaults to LtHttp.request.
        http: (String, String, Map<String, String>, String) -> LtHttp.Resp = LtHttp::request,
        base: String = LtTts.GEMINI_BASE,
    ): String? {
        val body = JsonObject().apply {
            add("contents", com.google.gson.JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("role", "user")
                    add("parts", com.google.gson.JsonArray().apply {
                        add(JsonObject().apply { addProperty("text", geminiPrompt(hints)) })
                        add(JsonObject().apply {
                            add("inline_data", JsonObject().apply {
                                addProperty("mime_type", "audio/wav")
                                addProperty(
                                    "data",
                                    java.util.Base64.getEncoder().encodeToString(wav),
                                )
                            })
                        })
                    })
                })
            })
            add("generationConfig", JsonObject().apply {
                addProperty("temperature", 0)  // transcription, not creative
                addProperty("maxOutputTokens", 200)
            })
        }.toString()
        // The key goes in the x-goog-api-key header, not in the URL.
        for (m in models) {
            val r = try {
                http("$base/models/$m:generateContent", "POST",
                    mapOf("x-goog-api-key" to key, "Content-Type" to "application/json"), body)
            } catch (_: Exception) { continue }
            if (r.code !in 200..299) continue  // try the next model
            // The first 2xx answer ends the loop. A blank or unparsable reply returns null, and
            // later models are not tried.
            return try {
                // Joins the text of every part of the first candidate. An empty candidates array
                // throws and is caught as null.
                JsonParser.parseString(r.body).asJsonObject
                    .getAsJsonArray("candidates")?.get(0)?.asJsonObject
                    ?.getAsJsonObject("content")?.getAsJsonArray("parts")
                    ?.joinToString("") { it.asJsonObject.get("text")?.asString ?: "" }
                    ?.trim()?.trim('"')?.takeIf { it.isNotBlank() }
            } catch (_: Exception) { null }
        }
        // Reached when every model threw or answered non-2xx, or when models is empty.
        return null
    }
}

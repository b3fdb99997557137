package com.privarix.app.lightning

import java.util.concurrent.ConcurrentHashMap

/**
 * LtMemory — optional session personalization store.
 *
 *  - Opt-in, default OFF.
 *  - Remembers only preferences explicitly stated by the user:
 *      call-me name · preferred laugh · likes.
 *  - Held in RAM; the optional [persist] hook lets the host save it.
 *  - Bounded: at most [MAX] entries, values clamped to [MAX_VAL] chars.
 *  - Injected into the model as a silent directive (never spoken).
 */
object LtMemory {

    /**
     * Gates remember, prompt and laughOr; preferredLaugh reads the store regardless.
     */
    @Volatile var on = false
    private val store = ConcurrentHashMap<String, String>()
    // Optional persist hook, called when a remembered value changes (null ⇒ RAM-only).
    @Volatile var persist: (() -> Unit)? = null
    private const val MAX = 8
    private const val MAX_VAL = 40

    // ── Extraction patterns (affirmative, user-stated only) ──────────────────────
    private val CALL_ME = Regex("""(?i)(?<!\p{L})(?:اسمي|نادني|قول لي|call me|my name is|i'?m(?=\s+(?-i:\p{Lu})))\s+([\p{L}]{2,20})""")
    private val LIKE_LAUGH = Regex("""(?i)(?:احب|أسوي|أحب|i (?:like|prefer|want))\s+(?:صوت\s+)?(?:الضحك|الضحكه|laugh|rimshot|ba-?dum|جمهور)""")
    private val HOBBY = Regex("""(?i)(?:هوايتي|احبك|أحب|i (?:love|like|enjoy))\s+([\p{L} ]{2,30})""")

    fun extract(t: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        CALL_ME.find(t)?.groupValues?.getOrNull(1)?.trim()
            ?.let { if (it.length in 2..20) out["name"] = it.take(MAX_VAL) }
        if (LIKE_LAUGH.containsMatchIn(t)) {
            val lc = t.lowercase()
            out["laugh"] = when {
                // Rimshot is checked before crowd, so an utterance that mentions both stores
                // "rimshot".
                lc.contains("rimshot") || lc.contains("ba-dum") || lc.contains("badum") -> "rimshot"
                lc.contains("جمهور") || lc.contains("crowd") -> "crowd_laugh"
                else -> "laugh"
            }
        }
        HOBBY.find(t)?.groupValues?.getOrNull(1)?.trim()?.let {
            // A hobby is dropped when the same utterance gave a name, or when it contains the
            // excluded token.
            if (it.length in 2..30 && !it.contains("نكت") && !out.containsKey("name")) out["hobby"] = it.take(MAX_VAL)
        }
        return out
    }

    /** Remember from a user utterance — no-op unless the toggle is ON. Bounded promotion. */
    fun remember(t: String) {
        // Off or blank input leaves the store untouched and skips the persist hook.
        if (!on || t.isBlank()) return
        var changed = false
        extract(t).forEach { (k, v) ->
            if (store[k] != v) { store[k] = v; changed = true }
            // extract yields only name, laugh and hobby, so this trim matters only once load has
            // filled the store with other keys. It drops whichever key the map iterates first.
            while (store.size > MAX) store.keys.firstOrNull()?.let { store.remove(it) }
        }
        // Persist only when something actually changed.
        if (changed) try { persist?.invoke() } catch (_: Exception) { }
    }

    fun preferredLaugh(): String? = store["laugh"]

    /** Silent system-instructions block; empty whenever OFF or nothing known. */
    fun prompt(): String {
        if (!on || store.isEmpty()) return ""
        val parts = ArrayList<String>()
        store["name"]?.let { parts += "call him $it" }
        store["laugh"]?.let { parts += "he prefers $it after jokes" }
        store["hobby"]?.let { parts += "he likes $it" }
        if (parts.isEmpty()) return ""
        return "- PERSONAL MEMORY (silent; never read aloud): " + parts.joinToString("; ") +
            ". Use naturally when it fits; never invent more."
    }

    /**
     * Copy, so callers such as the persist hook cannot change the live store.
     */
    fun snapshot(): Map<String, String> = LinkedHashMap(store)

    /** Replaces the store with up to [MAX] non-blank entries from [m]. */
    fun load(m: Map<String, String>) {
        store.clear()
        // Blank entries still count toward MAX, so fewer than MAX may be kept.
        m.entries.take(MAX).forEach { (k, v) -> if (k.isNotBlank() && v.isNotBlank()) store[k] = v.take(MAX_VAL) }
    }

    fun clear() { store.clear() }

    /** The remembered laugh when the memory is ON, else [defaultId]. */
    fun laughOr(defaultId: String): String = if (on) preferredLaugh() ?: defaultId else defaultId
}

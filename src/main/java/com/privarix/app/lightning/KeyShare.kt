package com.privarix.app.lightning

import android.content.Context
import com.privarix.app.ai.KeyText

/**
 * Decides which stored key a provider uses for a feature: the feature's own override key if set,
 * otherwise the one shared key for that provider.
 *
 * The split: [KeyShare] decides (which key). [KeySlots] holds it (storage).
 */
object KeyShare {

    /** The Lightning features a provider key can serve. */
    enum class Feature(val id: String) { CHAT("chat"), ASSISTANT("assistant"), TTS("tts"), STT("stt") }

    /**
     * The providers a key can belong to. `slot` is the shared provider key in [KeySlots]; `features`
     * is what each can do once that key is set.
     */
    enum class P(val id: String, val slot: String, val brand: String, val features: List<Feature>) {
        /**
         * Slot ids are the storage names of shared keys, so renaming one leaves keys already
         * stored under the old name unread.
         */
        GEMINI("gemini", "gk", "Gemini", listOf(Feature.CHAT, Feature.ASSISTANT, Feature.TTS)),
        OPENAI("openai", "ok", "OpenAI", listOf(Feature.CHAT, Feature.ASSISTANT)),
        GROQ("groq", "qk", "Groq", listOf(Feature.CHAT, Feature.ASSISTANT, Feature.STT)),
        ELEVEN("eleven", "ek", "ElevenLabs", listOf(Feature.TTS)),
        CARTESIA("cartesia", "tk_cartesia", "Cartesia", listOf(Feature.TTS));
        /**
         * Returns null for a null or unknown id.
         */
        companion object { fun of(id: String?) = entries.firstOrNull { it.id == id } }
    }

    /** Provider key slots no longer used: slot id → display name. */
    val REMOVED: List<Pair<String, String>> = listOf(
        "xk" to "xAI (Grok)",
        "ck" to "Custom (OpenAI-compatible)",
        "tk_azure" to "Microsoft Azure Speech",
        "tk_gcloud" to "Google Cloud",
        "tk_polly" to "Amazon Polly (AWS)",
        "tk_polly_s" to "Amazon Polly (AWS) secret",
        "tk_deepgram" to "Deepgram",
        "tk_speechify" to "Speechify",
    )

    /** Canonical copy of a key before it is stored, looked up, or shown; delegates to [KeyText.clean]. */
    fun cleanFor(@Suppress("UNUSED_PARAMETER") p: P?, raw: String?): String = KeyText.clean(raw)

    /** The per-feature override slot for a provider+feature. */
    fun overrideSlot(p: P, f: Feature) = "ov_${f.id}_${p.id}"

    // ── Decide which key to use ──

    /**
     * The key [p] brings to [f]: the feature's OWN key for that provider (override) if set, else the one
     * key the user gave the provider (shared).
     */
    fun key(s: KeySlots, p: P, f: Feature? = null): String? {
        // The override is consulted only when a feature is given; with f null only the shared slot
        // counts. Example: GROQ with STT reads "ov_stt_groq" first.
        val own = f?.let { s.get(overrideSlot(p, it)) }
        // Falls back only when the override slot returns null.
        return own ?: s.get(p.slot)
    }

    /** `true` if [p] has a key for [f] (override or shared). */
    fun has(s: KeySlots, p: P, f: Feature? = null) = key(s, p, f) != null

    /** `true` if [p]'s feature [f] has its OWN override key stored. */
    fun hasOverride(s: KeySlots, p: P, f: Feature) = s.has(overrideSlot(p, f))

    // ── Set / clear the provider key ──

    /** Stores the provider's shared key. */
    fun setShared(s: KeySlots, p: P, k: String) = s.put(p.slot, k)

    /**
     * Override keys are left in place, so features with their own key keep working after this.
     */
    fun clearShared(s: KeySlots, p: P) = s.remove(p.slot)

    // ── Set / clear a feature's own key ──

    /** Stores a key tied to [f] only. */
    fun setOverride(s: KeySlots, p: P, f: Feature, k: String) = s.put(overrideSlot(p, f), k)

    /** Remove a feature's own key; the feature falls back to the shared provider key, if set. */
    fun clearOverride(s: KeySlots, p: P, f: Feature) = s.remove(overrideSlot(p, f))

    /** [LtProviders.P] → [KeyShare] provider. */
    fun ofLt(p: LtProviders.P): P = when (p) {
        // The when has no else, so a new LtProviders.P entry stops this compiling until it is
        // mapped here.
        LtProviders.P.GEMINI -> P.GEMINI
        LtProviders.P.OPENAI -> P.OPENAI
        LtProviders.P.GROQ -> P.GROQ
    }

    /** The assistant's `provider` id ("gemini"|"openai"|"groq") → [KeyShare] provider. */
    fun ofAssistant(id: String?): P? = when (id) {
        "gemini" -> P.GEMINI; "openai" -> P.OPENAI; "groq" -> P.GROQ; else -> null
    }

    /**
     * Lets every feature use a key given to one: where a provider has no shared key yet, the first
     * feature's own key becomes it. Returns how many providers got one.
     */
    fun share(c: Context): Int {
        val s = LightningSettings(c).slots
        var n = 0
        for (p in P.entries) if (s.get(p.slot) == null)
            p.features.firstNotNullOfOrNull { s.get(overrideSlot(p, it)) }?.let { s.put(p.slot, it); n++ }
        return n
    }

    // ── Migration of assistant keys ↔ shared ──

    enum class Moved { NONE, TO_SHARED, SAME, TO_OVERRIDE, TO_BACKUP }

    /** The backup slot for an assistant key that is kept neither as shared nor as override. */
    fun backupSlot(p: P) = "bk_assistant_${p.id}"

    /**
     * Decide where an assistant's own key goes:
     *  - no provider or a blank key → nothing moves.
     *  - no shared key yet → the key becomes that provider's shared key.
     *  - same as that provider's shared key → nothing to do.
     *  - a DIFFERENT shared key and [usedLightningKey] false → an `ov_assistant_<p>` override.
     *  - a DIFFERENT shared key and [usedLightningKey] true → into the `bk_assistant_<p>` backup.
     */
    fun migrateAssistant(
        s: KeySlots,
        provider: P?,
        ownKey: String?,
        usedLightningKey: Boolean
    ): Moved {
        // Returns before any slot is read or written.
        if (provider == null || ownKey.isNullOrBlank()) return Moved.NONE
        val shared = s.get(provider.slot)
        return when {
            // Only this branch writes the shared slot; an existing shared key is never
            // overwritten.
            shared == null -> { s.put(provider.slot, ownKey); Moved.TO_SHARED }
            // Exact string comparison: ownKey is not cleaned here, so copies differing only in
            // formatting count as different keys.
            shared == ownKey -> Moved.SAME
            // Two different keys: the assistant's own key becomes an override for the assistant.
            !usedLightningKey -> { s.put(overrideSlot(provider, Feature.ASSISTANT), ownKey); Moved.TO_OVERRIDE }
            // The assistant ran on the shared key: keep its different key in the backup slot.
            else -> { s.put(backupSlot(provider), ownKey); Moved.TO_BACKUP }
        }
    }
}

package com.privarix.app.lightning

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Negative cache: a TTL store of recent failures. Entries are keyed by a
 * SHA-256 prefix of the key (raw API keys are never persisted).
 *
 * Storage: Store (get/put/remove/keys). PrefStore keeps entries in the
 * SharedPreferences file `fmd_neg58`; MemStore keeps them in memory.
 * The time source can be swapped through `LtNeg.clock`.
 */
object LtNeg {
    interface Store {
        fun get(k: String): String?
        fun put(k: String, v: String)
        fun remove(k: String)
        fun keys(): Set<String>
    }

    class MemStore : Store {
        private val m = ConcurrentHashMap<String, String>()
        override fun get(k: String) = m[k]
        override fun put(k: String, v: String) { m[k] = v }
        override fun remove(k: String) { m.remove(k) }
        /**
         * This copies the keys, so clearAll can remove entries while it iterates.
         */
        override fun keys(): Set<String> = m.keys.toSet()
    }

    class PrefStore(c: Context) : Store {
        private val sp: SharedPreferences = c.applicationContext
            .getSharedPreferences("fmd_neg58", Context.MODE_PRIVATE)
        override fun get(k: String) = sp.getString(k, null)
        /**
         * apply() writes to disk asynchronously; reads through the same SharedPreferences see the
         * value at once.
         */
        override fun put(k: String, v: String) { sp.edit().putString(k, v).apply() }
        override fun remove(k: String) { sp.edit().remove(k).apply() }
        override fun keys(): Set<String> = sp.all.keys.toSet()
    }

    @Volatile var store: Store = MemStore()
    @Volatile var clock: () -> Long = System::currentTimeMillis

    // ---- TTLs in ms ----
    const val RATE_MS = 60_000L
    const val PROVIDER_MAX_MS = 1_800_000L
    const val TOOLS_MS = 6 * 3_600_000L
    const val TTS_BAD_MS = 10 * 60_000L
    const val LONG_MS = 6 * 3_600_000L

    @Volatile private var attached = false
    /** Switches to persistent storage once; later calls do nothing, even if that switch failed. */
    fun attach(c: Context) {
        if (attached) return
        synchronized(this) {
            if (!attached) {
                try {
                    // Entries already held in the MemStore are not copied over. If PrefStore
                    // fails, the MemStore stays in use.
                    store = PrefStore(c)
                } catch (e: Throwable) {
                }
                attached = true
            }
        }
    }

    /** SHA-256(trimmed utf8) prefix 12 hex; "" for null/blank. */
    fun hash(key: String?): String {
        if (key.isNullOrBlank()) return ""
        val d = MessageDigest.getInstance("SHA-256").digest(key.trim().toByteArray())
        // Six digest bytes give 12 hex chars, e.g. "3f9a0c12be47".
        return d.take(6).joinToString("") { "%02x".format(it) }
    }

    /** TTL for a failure by its kind and detail. 0 means the failure should not be cached. */
    fun ttlFor(e: LtError?, retryAfterMs: Long? = null): Long {
        if (e == null) return 0L
        val quota = Regex("(?i)quota|exceeded|insufficient|credit|billing|RESOURCE_EXHAUSTED|per day|TPD|RPD")
            .containsMatchIn(e.detail)
        return when {
            e.kind == LtError.Kind.KEY -> LONG_MS
            Regex("^402\\b").containsMatchIn(e.detail) -> LONG_MS
            // A 429 or QUOTA error with quota wording uses Retry-After clamped to 60s..6h,
            // defaulting to 6h; otherwise it is a rate limit clamped to 15s..30min. For example,
            // Retry-After 5000 gives 60000 for quota and 15000 for a rate limit.
            e.kind == LtError.Kind.QUOTA || Regex("^429\\b").containsMatchIn(e.detail) ->
                if (quota) (retryAfterMs ?: LONG_MS).coerceIn(RATE_MS, LONG_MS)
                else (retryAfterMs ?: RATE_MS).coerceIn(15_000L, PROVIDER_MAX_MS)   // RATE
            else -> 0L
        }
    }

    // ----------------------------------------------------------------
    // Absolute-expiry store. Stored value "untilMs|detail".
    // ----------------------------------------------------------------
    private fun live(k: String): String? {
        val raw = store.get(k) ?: return null
        val t = raw.substringBefore('|').toLongOrNull() ?: 0L
        // A missing or unreadable expiry counts as 0, so such an entry reads as expired and is
        // removed here; expired entries are only cleaned up lazily on read.
        if (clock() >= t) { store.remove(k); return null }
        return raw.substringAfter('|', "")
    }
    private fun put(k: String, ttlMs: Long, detail: String) {
        // A non-positive TTL stores nothing, which is how ttlFor's 0 means "do not cache".
        if (ttlMs <= 0) return
        store.put(k, "${clock() + ttlMs}|${detail.take(60)}")
    }

    // ----------------------------------------------------------------
    // TTS. The "tts|" prefix keeps these entries apart from the
    // provider entries under "prov|".
    // ----------------------------------------------------------------
    private fun ttsKey(provider: String, key: String?) = "tts|$provider|${hash(key)}"
    fun ttsSkip(provider: String, key: String?): String? =
        if (key.isNullOrBlank()) null else live(ttsKey(provider, key))
    fun ttsFail(provider: String, key: String?, e: LtError?): Boolean {
        if (key.isNullOrBlank() || e == null) return false
        val b = ttlFor(e)
        // No Retry-After is passed, so quota and rate TTLs use their defaults. FORMAT, HTTP and
        // EMPTY errors, which ttlFor does not cache, still block TTS for 10 minutes.
        val v = if (b > 0) b else if (e.kind == LtError.Kind.FORMAT
            || e.kind == LtError.Kind.HTTP || e.kind == LtError.Kind.EMPTY) TTS_BAD_MS else 0L
        if (v <= 0) return false
        put(ttsKey(provider, key), v, "${e.kind.name} ${e.detail.take(40)}")
        return true
    }
    fun ttsOk(provider: String, key: String?) {
        if (key.isNullOrBlank()) return
        store.remove(ttsKey(provider, key))
    }

    // ----------------------------------------------------------------
    // Tool support. Namespace "notools|host|model|keyhash".
    // ----------------------------------------------------------------
    private fun toolsK(base: String, model: String, key: String?) =
        "notools|${base.substringAfter("://").substringBefore('/')}|$model|${hash(key)}"
    fun noTools(base: String, model: String, key: String?): Boolean =
        !key.isNullOrBlank() && live(toolsK(base, model, key)) != null
    /** Marks the model as lacking tool support for TOOLS_MS (6h); a blank key marks nothing. */
    fun markNoTools(base: String, model: String, key: String?) {
        if (key.isNullOrBlank()) return
        put(toolsK(base, model, key), TOOLS_MS, "413")
    }

    // ----------------------------------------------------------------
    // Per provider and key: success clears; a failure marks it for a
    // TTL capped at PROVIDER_MAX_MS (413 gets TTS_BAD_MS).
    // ----------------------------------------------------------------
    private fun provK(p: String, key: String?) = "prov|$p|${hash(key)}"
    fun providerSkip(p: String, key: String?): String? =
        if (key.isNullOrBlank()) null else live(provK(p, key))
    fun providerFail(p: String, key: String?, e: LtError?): Boolean {
        if (key.isNullOrBlank() || e == null) return false
        val raw = LtProviders.retryAfterMs(e.detail)
        // A 413 gets 10 minutes here, before ttlFor is consulted, since ttlFor would return 0 for
        // it.
        val base = if (Regex("^413\\b").containsMatchIn(e.detail)) TTS_BAD_MS else ttlFor(e, raw)
        // This caps the longer TTLs: a KEY or 402 failure (6h) is held for only 30 minutes per
        // provider.
        val ttl = minOf(base, PROVIDER_MAX_MS)
        if (ttl <= 0) return false
        put(provK(p, key), ttl, "${e.kind.name} ${e.detail.take(40)}")
        return true
    }
    fun providerOk(p: String, key: String?) {
        if (key.isNullOrBlank()) return
        store.remove(provK(p, key))
    }

    // ----------------------------------------------------------------
    // Reorder: providers currently marked as failing move to the end,
    // the relative order is kept otherwise.
    // ----------------------------------------------------------------
    fun <P> order(ps: List<P>, id: (P) -> String, key: (P) -> String): List<P> {
        val (skip, keep) = ps.partition {
            // A key lookup that throws counts as no key, so providerSkip returns null and the
            // provider stays in front.
            val k = try { key(it) } catch (e: Exception) { null }
            providerSkip(id(it), k) != null
        }
        // partition keeps the input order in both lists, so each group keeps its relative order.
        return keep + skip
    }

    // ----------------------------------------------------------------
    // Model negative cache and preferred model, stored as "untilMs|model".
    // ----------------------------------------------------------------
    private fun modelK(p: String, model: String) = "model|$p|$model"
    private fun preferK(p: String) = "prefer|$p"
    fun modelSkip(p: String, model: String): Boolean = live(modelK(p, model)) != null
    fun modelFail(p: String, model: String, why: String) {
        put(modelK(p, model), TOOLS_MS, why.take(40))
        // A learned-good model that now fails must not stay preferred.
        if (preferredModel(p) == model) store.remove(preferK(p))
    }
    /** Success remembers the model for TOOLS_MS (same horizon). */
    fun modelOk(p: String, model: String) {
        store.remove(modelK(p, model))
        // This goes through store.put directly, so it always writes, with the same 6h horizon used
        // by modelFail.
        store.put(preferK(p), "${clock() + TOOLS_MS}|$model")
    }
    fun preferredModel(p: String): String? = live(preferK(p))?.takeIf { it.isNotBlank() }

    /** Removes every entry from the store. */
    fun clearAll() { for (k in store.keys()) store.remove(k) }
}

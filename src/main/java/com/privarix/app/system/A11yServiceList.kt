package com.privarix.app.system

/**
 * Pure, *conservative* editor for the colon-separated list of enabled accessibility services.
 * We never guess: if the existing string isn't a well-formed colon-separated list of component
 * ids we refuse rather than write a corrupted value, and we always preserve every unrelated entry.
 *
 * Hermetic (no Android/shell), so the string handling can be tested on its own.
 */
object A11yServiceList {

    enum class Reason { BAD_LIST, BAD_COMPONENT, PROTECTED }

    sealed class Edit {
        data class Ok(val newValue: String, val changed: Boolean, val enabledAfter: Boolean) : Edit()
        data class Refused(val reason: Reason, val detail: String = "") : Edit()
    }

    // Flattened-component-id pattern: com.app.pkg/com.app.pkg.Class  (defensive allowlist).
    private val COMPONENT = Regex("""^[A-Za-z0-9_]+(\.[A-Za-z0-9_]+)*/\.?[A-Za-z0-9_$]+(\.[A-Za-z0-9_$]+)*$""")

    /** Parse the raw value into entries, or null if it is NOT a clean single-line colon list.
     *  A blank value or the literal "null" is an empty list. */
    fun parse(raw: String): List<String>? {
        val v = raw.trim()
        if (v.isEmpty() || v == "null") return emptyList()
        // Whitespace inside the value rejects the whole list, since trim only removed it from the
        // ends.
        if (v.contains('\n') || v.contains(' ')) return null
        // Empty segments are dropped, so "a::b:" parses as two entries and is rewritten without
        // them.
        val parts = v.split(':').filter { it.isNotEmpty() }
        return if (parts.all { COMPONENT.matches(it) }) parts else null
    }

    /** Normalize a component id for comparison (flatten shorthand ".Class" → full). */
    fun normalize(c: String): String {
        val slash = c.indexOf('/')
        if (slash <= 0) return c
        val pkg = c.substring(0, slash)
        val name = c.substring(slash + 1)
        // Shorthand expands with its package, e.g. "com.x/.Svc" becomes "com.x/com.x.Svc"; ids
        // with no slash or a leading slash pass through unchanged.
        return if (name.startsWith(".")) "$pkg/$pkg$name" else c
    }

    fun contains(list: List<String>, component: String): Boolean {
        val n = normalize(component)
        return list.any { normalize(it) == n }
    }

    /**
     * Toggle [component] in [raw]. If [enable] is null, flip its current state. [keep] is our
     * own service component — it is protected from being removed by this edit.
     */
    fun edit(raw: String, component: String, enable: Boolean?, keep: String): Edit {
        val list = parse(raw) ?: return Edit.Refused(Reason.BAD_LIST, raw.take(200))
        if (!COMPONENT.matches(component)) return Edit.Refused(Reason.BAD_COMPONENT, component)
        val present = contains(list, component)
        val want = enable ?: !present
        // Only disabling is blocked for our own service; enabling it is allowed.
        if (!want && normalize(component) == normalize(keep))
            return Edit.Refused(Reason.PROTECTED, component)

        val out = when {
            want && !present -> list + component                                  // add, append
            // Comparing normalized ids removes both shorthand and full spellings of the same
            // service.
            !want && present -> list.filter { normalize(it) != normalize(component) } // remove ALL matching
            else -> list                                                          // already in desired state
        }
        // Every original entry must survive unless it is one of the entries being removed.
        val removedNorm = list.filter { normalize(it) == normalize(component) }
        // These checks throw rather than return Refused.
        check(list.all { it in out || it in removedNorm }) { "lost an entry" }
        check(!contains(list, keep).let { it && !contains(out, keep) }) { "lost our own service" }

        // changed compares entry lists, so dropping empty segments alone doesn't count.
        return Edit.Ok(out.joinToString(":"), changed = out != list, enabledAfter = want)
    }
}

package com.privarix.app.shortcuts

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import androidx.core.content.pm.ShortcutManagerCompat
import com.privarix.app.R

object SrShortcuts {
    const val VOICE = "builtin:lightning_voice"
    const val LIVE = "builtin:lightning_live"
    const val CHAT = "builtin:lightning_chat"
    val BUILTINS = listOf(VOICE, LIVE, CHAT)

    const val SLOTS = 5
    const val PREFS = "fmd_sr_shortcuts"
    const val EXTRA_RULE = "rule"
    const val META = "fmd.rule"

    fun aliasFor(id: String): String = when (id) {
        VOICE -> "SrVoice"; LIVE -> "SrLive"; CHAT -> "SrChat"; else -> ""
    }
    fun slotAlias(n: Int) = "SrSlot$n"
    /**
     * Yields the three built-in aliases in BUILTINS order, then SrSlot1 to SrSlot5, eight names in
     * all, each of which retire() disables.
     */
    fun aliases(): List<String> = BUILTINS.map { aliasFor(it) } + (1..SLOTS).map { slotAlias(it) }

    fun exposed(c: Context): Set<String> = emptySet()
    fun slots(c: Context): Map<Int, Long> = emptyMap()

    fun target(extra: String?, data: Uri?, meta: String?): String? {
        extra?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        if (data?.scheme == "fmd" && data.host == "rule") {
            data.pathSegments.joinToString("/").trim().takeIf { it.isNotEmpty() }?.let { return it }
        }
        return meta?.trim()?.takeIf { it.isNotEmpty() }
    }

    sealed class Pick {
        data class Builtin(val id: String) : Pick()
        data class Rule(val id: Long, val name: String) : Pick()
        object Refused : Pick()
        object Unknown : Pick()
    }

    // Accepts a builtin name, "slot:N", "rule:ID", a bare rule id or a rule name.
    fun resolve(t: String, rules: List<Pair<Long, String>>, exposed: Set<String>, slots: Map<Int, Long>): Pick {
        val k = t.trim()
        val builtin = when (k.lowercase()) {
            VOICE, "voice", "lightning_voice" -> VOICE
            LIVE, "live", "lightning_live" -> LIVE
            CHAT, "chat", "lightning_chat" -> CHAT
            else -> null
        }
        // Built-in names match case-insensitively, and one that is not exposed gives Refused
        // rather than Unknown.
        if (builtin != null) return if (builtin in exposed) Pick.Builtin(builtin) else Pick.Refused
        // Collapsing whitespace lets "Night  Mode" match a rule named "night mode".
        fun norm(x: String) = x.trim().lowercase().replace(Regex("\\s+"), " ")
        val id: Long? = when {
            // A non-numeric slot number or an empty slot returns Unknown at once.
            k.startsWith("slot:") ->
                (k.removePrefix("slot:").toIntOrNull()?.let { slots[it] })
                    ?: return Pick.Unknown
            k.startsWith("rule:") -> k.removePrefix("rule:").toLongOrNull()
            // A bare number counts as an id only if some rule has it; otherwise it is tried as a
            // name, so a rule named "42" can still match.
            k.toLongOrNull() != null && rules.any { it.first == k.toLong() } -> k.toLong()
            else -> rules.find { norm(it.second) == norm(k) }?.first
        }
        // Every branch ends here, so a null id or an id with no rule gives Unknown, and among
        // duplicate ids the first rule wins.
        val r = rules.find { it.first == id } ?: return Pick.Unknown
        // Exposure is always checked under "rule:ID", however the target was written.
        return if ("rule:${r.first}" in exposed) Pick.Rule(r.first, r.second)
        else Pick.Refused
    }

    fun oldIds(ids: List<String>): List<String> =
        ids.filter { it.startsWith("sr_") }

    private const val RETIRED = "retired92"

    // One-time cleanup: disables the alias components and removes or disables legacy "sr_" shortcuts.
    fun retire(c: Context) {
        val pr = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The flag is set only after every step, and because failures are swallowed, a partial
        // cleanup still counts as done.
        if (pr.getBoolean(RETIRED, false)) return
        val pm = c.packageManager
        for (a in aliases()) {
            try {
                pm.setComponentEnabledSetting(
                    ComponentName(c.packageName, "com.privarix.app.shortcuts.$a"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP)
            } catch (e: Exception) {
            }
        }
        try {
            val legacy = oldIds(
                ShortcutManagerCompat.getDynamicShortcuts(c).map { it.id })
            // Dynamic shortcuts are removed outright, while pinned ones below can only be disabled
            // with a message.
            if (legacy.isNotEmpty()) ShortcutManagerCompat.removeDynamicShortcuts(c, legacy)
        } catch (e: Exception) {
        }
        try {
            val legacy = oldIds(
                ShortcutManagerCompat.getShortcuts(c,
                    ShortcutManagerCompat.FLAG_MATCH_PINNED).map { it.id })
            if (legacy.isNotEmpty()) ShortcutManagerCompat.disableShortcuts(c, legacy,
                c.getString(R.string.sr_retired))
        } catch (e: Exception) {
        }
        // clear() drops every other key in this preferences file before the flag is stored.
        pr.edit().clear().putBoolean(RETIRED, true).apply()
        Log.i("FmdRunRule", "9.2: screen reader shortcuts retired")
    }

    // Only other packages in the companion namespace signed with the same key are trusted.
    fun trustedCaller(c: Context, caller: String?): Boolean {
        if (caller == null || caller == c.packageName) return false
        if (!caller.startsWith("com.privarix.sr.")) return false
        return try {
            // Any exception from the signature check gives false.
            c.packageManager.checkSignatures(c.packageName, caller) == PackageManager.SIGNATURE_MATCH
        } catch (e: Exception) {
            false
        }
    }
}

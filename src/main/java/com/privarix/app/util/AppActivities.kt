package com.privarix.app.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.privarix.app.R
import com.privarix.app.edition.Edition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Startet eine Activity einer App direkt über ihre Komponente (startActivity +
 * ComponentName). Parameter der Aktion: "paket/klasse".
 *
 * Start in fester Reihenfolge: (1) regulärer startActivity, sofern die Activity
 * nicht als nicht-exportiert bekannt ist; (2) Shizuku über "am start -n";
 * (3) Fehlermeldung, wenn beides fehlt oder scheitert.
 */
object AppActivities {

    data class Act(val cls: String, val label: String, val exported: Boolean)

    /** Alle aktivierten Activities einer App, benutzbare (exported) oben, dann A–Z.
     *  Leer bei unbekanntem/fehlendem Paket — die UI fällt dann auf Freitext zurück. */
    fun list(c: Context, pkg: String): List<Act> = try {
        val pm = c.packageManager
        /**
         * From API 33 the PackageInfoFlags overload replaces the deprecated int overload.
         */
        val pi = if (Build.VERSION.SDK_INT >= 33)
            pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong()))
        else @Suppress("DEPRECATION") pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
        (pi.activities ?: emptyArray())
            .filter { it.enabled }
            .map { Act(it.name, (try { it.loadLabel(pm).toString() } catch (_: Exception) { "" })
                .ifBlank { it.name.substringAfterLast('.') }, it.exported) }
            .sortedWith(compareBy({ !it.exported }, { it.label.lowercase() }))
    } catch (_: Exception) { emptyList() }

    fun param(pkg: String, cls: String) = "$pkg/$cls"

    /** "paket/klasse" → Paar; relative Klasse (".Foo") wird zu voll-qualifiziert. */
    fun split(p: String): Pair<String, String> {
        val pkg = p.substringBefore('/')
        var cls = p.substringAfter('/', "")
        // A relative class such as "com.x/.Main" becomes ("com.x", "com.x.Main"). Without a slash
        // the class is empty and launch returns act_none.
        if (cls.startsWith(".")) cls = p.substringBefore('/') + cls
        return pkg to cls
    }

    suspend fun launch(c: Context, p: String): ActionOutcome {
        val (pkg, cls) = split(p)
        if (pkg.isBlank() || cls.isBlank()) return ActionOutcome(false,
            c.getString(R.string.act_none))
        // (1) Regulärer startActivity — übersprungen nur, wenn die Activity
        //     bekanntermaßen nicht exportiert ist (unbekannt wird versucht).
        if (list(c, pkg).firstOrNull { it.cls == cls }?.exported != false) {
            val ok = withContext(Dispatchers.Main) {
                try {
                    // Any exception here, such as a missing or protected activity, counts as
                    // failure and falls through to Shizuku.
                    c.startActivity(Intent().setComponent(ComponentName(pkg, cls))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
                } catch (_: Exception) { false }
            }
            if (ok) return ActionOutcome(true, cls.substringAfterLast('.'))
        }
        // (2) Shizuku — null bedeutet: Shizuku nicht verfügbar.
        val sh = Edition.shizukuShell(c, "am start -n $pkg/$cls")
        // A null result means Shizuku is unavailable and shows act_not_exported; false shows
        // act_shizuku_failed. On success the simple class name is returned.
        return if (sh == true) ActionOutcome(true, cls.substringAfterLast('.'))
        else ActionOutcome(false, c.getString(if (sh == null) R.string.act_not_exported
            else R.string.act_shizuku_failed))
    }
}

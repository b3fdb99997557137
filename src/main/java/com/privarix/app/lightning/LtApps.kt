/*
 * Builds a searchable list of launchable apps plus a fixed set of settings screens, matches what
 * is left of a command against it, and turns the chosen entry into a start intent. index gathers
 * launcher activities and adds their English and Arabic resource labels and alias strings. It then
 * appends settings entries, removes duplicates and caches the result for one minute. match strips
 * filler words with stripWords, flattens every label into a label/entry pair and passes the pairs
 * to LtUiMatch.pick, after which intent builds the Intent for the chosen entry.
 */
package com.privarix.app.lightning

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * «افتح كاميرا/إعدادات/السماعة/...» — يبحث كل التطبيقات (بأسمائها
 * العربية من الموارد) + أقسام الإعدادات. يطابق بمرادفات عربية/إنجليزية
 * + عتبة إصابة تامة.
 */
object LtApps {

    data class Entry(
        val name: String,                    // الاسم للعرض
        val labels: List<String>,            // أسماء ومرادفات للمطابقة
        val pkg: String? = null,             // تطبيق مُشغَّل (MAIN)
        val action: String? = null,          // شاشة إعدادات
        val activity: String? = null,        // مكوّن صريح
    )

    /** إعدادات شائعة → أفعال Settings (مرادفاتها تُقرأ بمفاتيح app_*). */
    private val SETTINGS = mapOf(
        "a11y" to "android.settings.ACCESSIBILITY_SETTINGS",
        "wifi" to "android.settings.WIFI_SETTINGS",
        "bluetooth" to "android.settings.BLUETOOTH_SETTINGS",
        "display" to "android.settings.DISPLAY_SETTINGS",
        "sound" to "android.settings.SOUND_SETTINGS",
        "battery" to "android.intent.action.POWER_USAGE_SUMMARY",
        "apps" to "android.settings.APPLICATION_SETTINGS",
        "location" to "android.settings.LOCATION_SOURCE_SETTINGS",
    )

    /**
     * تلميحات أسماء إضافية لتطبيقات معروفة (مفاتيح app_*) —
     * نُضمّنها لو وُجد التطبيق لدى المستخدم.
     */
    private val APP_HINTS = mapOf(
        "settings" to listOf("com.android.settings"),
        "camera" to listOf("camera"),
        "phone" to listOf("dialer", "contacts.call", "android.phone", "incallui"),
        "messages" to listOf("messaging", "mms"),
        "contacts" to listOf("contacts"),
        "gallery" to listOf("gallery", "photos"),
        "clock" to listOf("deskclock", "clock"),
        "calculator" to listOf("calculator"),
        "calendar" to listOf("calendar"),
        "store" to listOf("com.android.vending"),
        "browser" to listOf("chrome", "browser"),
        "youtube" to listOf("com.google.android.youtube"),
        "whatsapp" to listOf("com.whatsapp"),
    )

    /**
     * Splits on '|', trims, and drops blanks and the literal "app_$key" itself, so "a | b||" gives
     * ["a", "b"], and a lookup that returns only the key gives an empty list.
     */
    fun aliases(key: String): List<String> =
        V("app_$key").split('|').map { it.trim() }
                .filter { it.isNotEmpty() && it != "app_$key" }

    /**
     * Holds a build time in milliseconds paired with the list; two callers that arrive together
     * may both rebuild it.
     */
    @Volatile private var cache: Pair<Long, List<Entry>>? = null

    /** فهرس التطبيقات المُشغَّلة + الإعدادات (مُخبّأ دقيقة). */
    fun index(c: Context): List<Entry> {
        // A list built at t=1,000 is reused until t=60,999 and rebuilt from t=61,000.
        cache?.let { (t, list) -> if (System.currentTimeMillis() - t < 60_000) return list }
        val pm = c.packageManager
        // If the query fails, the app list is empty and only settings entries remain.
        val acts = try {
            pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                PackageManager.MATCH_ALL)
        } catch (e: Exception) { emptyList() }
        val out = acts.mapNotNull { ri ->
            val ai = ri.activityInfo ?: return@mapNotNull null
            val main = try { ri.loadLabel(pm).toString() } catch (e: Exception) { ai.packageName }
            val labels = linkedSetOf(main)
            // الاسم العربي عبر مورد المركّب في locale عربي
            val res = if (ai.labelRes != 0) ai.labelRes else ai.applicationInfo.labelRes
            if (res != 0) for (lang in listOf("en", "ar")) {
                try {
                    val conf = Configuration(c.resources.configuration)
                    conf.setLocale(Locale(lang))
                    // Reading the package's resources under a copied configuration with the locale
                    // swapped yields its label in that language. A failure for one language is
                    // ignored, and the set drops a label equal to one already held.
                    val r = c.createPackageContext(ai.packageName, 0)
                        .createConfigurationContext(conf).resources
                    r.getString(res).takeIf { it.isNotBlank() }?.let { labels.add(it) }
                } catch (e: Exception) {}
            }
            // Hints are substring tests on the package name, so any package containing "camera"
            // gains the camera aliases, and several keys can apply to one app.
            APP_HINTS.forEach { (k, hints) ->
                if (hints.any { ai.packageName.contains(it) }) labels.addAll(aliases(k))
            }
            Entry(main, labels.toList(), pkg = ai.packageName, activity = ai.name)
        }.toMutableList()
        // A settings screen is listed only if it has aliases; its display name is the first alias
        // with its first character uppercased.
        SETTINGS.forEach { (k, action) ->
            val al = aliases(k)
            if (al.isNotEmpty()) out.add(Entry(al.first().replaceFirstChar { it.uppercase() },
                al, action = action))
        }
        // Apps are keyed "pkg/activity" and settings "/action"; the first occurrence is kept.
        val list = out.distinctBy { (it.pkg ?: "") + "/" + (it.activity ?: it.action) }
        cache = System.currentTimeMillis() to list
        return list
    }

    fun clear() { cache = null }

    /** مطابقة باقي الأمر مع الفهرس. */
    fun match(query: String, entries: List<Entry>, min: Int = 70): LtUiMatch.Pick<Entry> {
        val q = stripWords(query)
        // Each label is scored as its own candidate, and the owning entry is recovered through
        // second.
        val flat = entries.flatMap { e -> e.labels.map { it to e } }
        val p = LtUiMatch.pick(q, flat, min,
            // إن تساوت الإصابة: التطبيق المُشغَّل يُفضَّل على شاشة الإعدادات.
            tieBreak = { if (it.second.action != null) -1 else 0 },
            text = { it.first })
        // Several ambiguous labels can belong to one entry, so they are collapsed to distinct
        // entries.
        val amb = p.ambiguous.map { it.second }.distinct()
        var r = LtUiMatch.Pick(p.item?.second, p.score, amb.takeIf { it.size >= 2 } ?: emptyList())
        // When nothing won but every ambiguous label belongs to one entry, that entry is returned
        // with the same score.
        if (r.item == null && amb.size == 1) r = LtUiMatch.Pick(amb[0], p.score)
        return r
    }

    fun stripWords(q: String): String {
        val re = Regex(V("app_strip"), RegexOption.IGNORE_CASE)
        // The padding gives the first and last words surrounding spaces, like the inner words.
        var s = " ${q.trim()} "
        // يُكرَّر الحذف حتى يستقر النص
        do { val prev = s; s = s.replace(re, " ") } while (s != prev)
        s = s.replace(Regex("\\s+"), " ").trim()
        // If stripping leaves nothing, the original query is returned so it can still be matched.
        return s.ifEmpty { q }
    }

    fun intent(c: Context, e: Entry): Intent? {
        // An action takes precedence over pkg, and an explicit component takes precedence over the
        // package's launch intent.
        val i = when {
            e.action != null -> Intent(e.action)
            e.pkg != null && e.activity != null -> Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(ComponentName(e.pkg, e.activity))
            e.pkg != null -> c.packageManager.getLaunchIntentForPackage(e.pkg)
            else -> null
        }
        // A null from getLaunchIntentForPackage stays null here.
        return i?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
    }
}

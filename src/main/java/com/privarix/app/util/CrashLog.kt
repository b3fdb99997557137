package com.privarix.app.util

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * CrashLog — مسجّل أعطال (بلا مكتبات): يلتقط الاستثناءات غير المعالجة ويحفظ
 * سطراً واحداً آمناً (منطقة/موضع الإسناد — بلا أي محتوى شاشة/لقطة)، ويحفظ
 * آخر خطأ مُلتقَط أثناء التشغيل.
 */
object CrashLog {
    private const val PREFS = "fmd_crash"
    private const val KEY_CRASH = "crash"
    private const val KEY_ERROR = "error"

    @Volatile private var installed = false

    fun install(c: Context) {
        // The check and set are two steps, so two callers racing can both get past this guard. The
        // guard's job is to stop this handler from chaining onto itself.
        if (installed) return
        installed = true
        val app = c.applicationContext
        // Keep the previous handler so it still runs after the crash line is saved.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                // حفظ متزامن (commit) لأن العملية تنهار عقب الاستدعاء مباشرة.
                // سطر آمن: منطقة/موضع + حالة + أول إطار من كودنا + قصّ
                // الرسالة 140 وغسل تسلسلات الأسرار الطويلة. لا محتوى شاشة/لقطة
                // أبداً.
                val line = line(t.name, e)
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_CRASH, line).commit()
            } catch (_: Throwable) {
            }
            // Always called after the save attempt, even if saving threw, so the previous
            // handler's handling still happens.
            prev?.uncaughtException(t, e)
        }
    }

    /**
     * سطر عطل آمن قابل للعرض: جذر السبب + موضعه في كودنا + قصّ الرسالة 140
     * مع غسل تسلسلات الأسرار الطويلة. لا محتوى شاشة/لقطة أبداً.
     */
    fun line(where: String, e: Throwable): String {
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        // The last link in the cause chain; an exception with no cause is its own root.
        val cause = generateSequence(e) { it.cause }.last()
        // The outer exception's frames come first, so its first app frame wins over the root
        // cause's.
        val stack = (e.stackTrace + cause.stackTrace)
        val ours = stack.firstOrNull { it.className.startsWith("com.privarix") }
        // Scrub before trimming, so a secret that is cut at 140 characters is still matched whole.
        val msg = scrub((cause.message ?: e.message).orEmpty()).take(140)
        return "$ts · $where · ${cause.javaClass.simpleName}" +
            (if (msg.isBlank()) "" else ": $msg") +
            (if (ours != null) " @ ${ours.className.substringAfterLast('.')}." +
                "${ours.methodName}:${ours.lineNumber}" else "")
    }

    /** يغسل تسلسلات طويلة تشبه أسراراً (توكن/مفتاح) قبل أي حفظ أو مشاركة. */
    fun scrub(s: String): String =
        Regex("[A-Za-z0-9._\\-]{20,}").replace(s) {
            // Runs of 20 or more such characters are masked only if they contain a digit, so long
            // all-letter names stay readable.
            if (it.value.any(Char::isDigit)) "…" else it.value
        }

    /** يسجّل عطلاً مُلتقَطاً: سطر في السجل + حفظه كآخر خطأ. */
    fun record(c: Context, where: String, e: Throwable) {
        Log.w("FMD", "error in $where", e)
        try {
            c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_ERROR, line(where, e)).apply()
        } catch (_: Throwable) {
        }
    }

    /** ملاحظة بلا استثناء — تُحفظ كآخر خطأ بعد الغسل والقصّ إلى 300. */
    fun note(c: Context, line: String) {
        // Writes the same key as record(), so only the latest of the two is kept.
        try {
            c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_ERROR, scrub(line).take(300)).apply()
        } catch (_: Throwable) {
        }
    }

    fun lastCrash(c: Context): String? =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CRASH, null)

    /** آخر عطل مُلتقَط أثناء التشغيل (غير قاتل). */
    fun lastError(c: Context): String? =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ERROR, null)

    /**
     * Removes both the fatal crash line and the last error.
     */
    fun clear(c: Context) {
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().clear().apply()
    }
}

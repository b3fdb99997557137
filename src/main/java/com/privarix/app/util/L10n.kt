/*
 * Keeps the in-app language choice in private preferences, hands it to Edition.setAppLocales and
 * builds configuration contexts that resolve resources in that language. set normalizes the tag,
 * writes it, clears the ctx cache, notifies onChanged and refreshes the running foreground
 * service. ctx, wrap and txt read the stored tag on every call, so a change takes effect at once.
 */
package com.privarix.app.util

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList

import com.privarix.app.edition.Edition
import com.privarix.app.service.GestureForegroundService

import java.util.Locale

/**
 * 应用内语言切换。所选标签存于 [PREFS]/[KEY]（""=跟随系统），并同步给 [Edition.setAppLocales]；
 * [ctx] 给出按所选语言解析资源的上下文，切换后当前进程立即生效。
 * 支持的语言清单来自 [com.privarix.app.edition.Edition.languages]。
 */
object L10n {
    private const val PREFS = "app_locale"
    private const val KEY = "tag"
    data class Option(val tag: String, val nameRes: Int)
    val OPTIONS: List<Option> get() = Edition.languages

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun normalize(tag: String): String {
        // If an option "en" exists, "EN" returns "en" here, and "en-GB" falls through to the next
        // match; any tag matching no option becomes "" (follow system).
        OPTIONS.firstOrNull { it.tag.equals(tag, ignoreCase = true) }?.let { return it.tag }
        // 其次匹配“标签-地区”形式，取其标签。
        OPTIONS.firstOrNull { it.tag.isNotEmpty() && tag.startsWith(it.tag + "-", ignoreCase = true) }
            ?.let { return it.tag }
        return ""
    }

    /** 已选标签；未设置时返回 ""（跟随系统）。 */
    fun currentTag(c: Context): String = prefs(c).getString(KEY, "") ?: ""

    /** 冷启动恢复：把已存语言交回 [Edition.setAppLocales]。 */
    fun restore(c: Context) {
        val t = prefs(c).getString(KEY, "") ?: ""
        if (t.isNotEmpty()) Edition.setAppLocales(t)
    }

    /** @param c 触发切换的上下文（也用于确保服务运行）。 */
    fun set(c: Context, tag: String) {
        val t = normalize(tag)
        // 同步写盘。
        prefs(c).edit().putString(KEY, t).commit()
        // Clearing before onChanged means any callback that calls ctx rebuilds the context for the
        // new tag.
        cachedTag = null; cachedCtx = null
        Edition.setAppLocales(t)
        onChanged?.invoke()
        if (GestureForegroundService.isRunning) GestureForegroundService.ensureRunning(c.applicationContext)
    }

    /** 语言变更后调用的回调，由 UI 层设置。 */
    @Volatile
    var onChanged: (() -> Unit)? = null

    /**
     * 按当前所选语言解析资源的上下文；未选语言时原样返回 [base]。
     * 派生上下文按 tag 缓存，避免每次新建 Resources。
     */
    @Volatile private var cachedTag: String? = null
    @Volatile private var cachedCtx: Context? = null

    fun ctx(base: Context): Context {
        val t = currentTag(base)
        if (t.isEmpty()) return base
        val cached = cachedCtx
        // The cache holds a single entry, so alternating between two tags rebuilds the context
        // each time.
        if (cachedTag == t && cached != null) return cached
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocales(LocaleList.forLanguageTags(t))
        // Derived from the application context, so the cached context keeps no reference to an
        // Activity.
        val fresh = base.applicationContext.createConfigurationContext(cfg)
        cachedTag = t; cachedCtx = fresh
        return fresh
    }

    /**
     * 为给定上下文（如 Activity）套用所选语言；未选语言时回传自身。与 [ctx] 不同，不缓存。
     */
    fun wrap(base: Context): Context {
        val t = currentTag(base)
        if (t.isEmpty()) return base
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocales(LocaleList.forLanguageTags(t))
        // Derived from base itself instead of the application context, so the wrapper keeps base's
        // own configuration apart from the locale.
        return base.createConfigurationContext(cfg)
    }

    fun str(c: Context, id: Int, vararg args: Any): String = ctx(c).getString(id, *args)
    /**
     * 该资源在默认资源表（Locale.ROOT）中的文本；每次新建配置上下文，不缓存。
     */
    fun defaultString(c: Context, id: Int): String {
        val cfg = Configuration(c.resources.configuration)
        // Locale.ROOT makes resource lookup fall back to the unqualified default resources.
        cfg.setLocales(LocaleList(Locale.ROOT))
        return c.applicationContext.createConfigurationContext(cfg).getString(id)
    }
}

/**
 * 返回延迟求值的字符串 (Context)->String，由调用处按给定上下文解析；
 * 参数中的 (Context)->String 也按同一上下文求值。
 */
fun txt(id: Int, vararg args: Any): (Context) -> String = { c ->
    val a = args.map { if (it is Function1<*, *>) (it as (Context) -> Any?).invoke(c) else it }.toTypedArray()
    L10n.ctx(c).getString(id, *a)
}

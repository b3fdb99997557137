package com.privarix.app.system

import android.Manifest
import android.app.Notification
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.service.notification.StatusBarNotification
import android.telecom.TelecomManager
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import com.privarix.app.R
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.engine.RunContext
import com.privarix.app.engine.TriggerMatcher
import com.privarix.app.notif.FmdNotificationListener
import com.privarix.app.util.ActionOutcome
import com.privarix.app.util.L10n
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Erweiterte "Max"-Actions: Freeze/Unfreeze, Shell und generische Settings via Shizuku sowie
 * Telefon:Anruf annehmen, Nachricht:SMS senden und Benachrichtigung:Lesen/Schliessen/Antworten.
 */
object MaxActions {

    const val SHELL_MAX_OUT = 4000          // hartes Ausgabe-Cap fuer Shell-Ausgaben
    /**
     * The key is put into the command unquoted, so it is limited to 1–80 letters, digits and _ . :
     * -. Spaces, quotes and shell operators cannot reach the command line.
     */
    private val SETTING_KEY = Regex("^[A-Za-z0-9_.:-]{1,80}\$") // Settings-Key-Whitelist: kein Shell-Injection
    val NAMESPACES = listOf("system", "secure", "global")
    private val PROTECTED = setOf(            // System-/Basis-Pakete, niemals freezen
        "android", "com.android.systemui", "moe.shizuku.privileged.api",
        "com.android.settings", "com.android.phone",
    )

    /** Lokalisierter String via L10n. */
    internal fun s(c: Context, res: Int, vararg a: Any): String =
        L10n.str(c, res, *a)
    internal fun ok(c: Context, res: Int, vararg a: Any) = ActionOutcome(true, s(c, res, *a))
    internal fun fail(c: Context, res: Int, vararg a: Any) = ActionOutcome(false, s(c, res, *a))

    /**
     * Everything runs on the IO dispatcher because shell execution and system-service calls can
     * block.
     */
    suspend fun run(c: Context, a: GestureAction, ctx: RunContext): ActionOutcome = withContext(Dispatchers.IO) {
        when (a.mode) {
            "FREEZE", "UNFREEZE" -> freeze(c, a)
            "CMD" -> shell(c, a, ctx)
            "PUT", "DELETE" -> setting(c, a)
            "ANSWER" -> answer(c)
            "SMS" -> sms(c, a)
            "NOTIF_READ" -> notifRead(c, a, ctx)
            "NOTIF_DISMISS" -> notifDismiss(c, a)
            "NOTIF_REPLY" -> notifReply(c, a, ctx)
            else -> fail(c, R.string.sys_cat_invalid, a.mode.orEmpty())
        }
    }

    /* ---- Freeze/Unfreeze ---- */

    /**
     * Generischer Shizuku-Toggle-Pfad: read()==null → fail(sys_err_state_unknown) OHNE Schreibversuch (kein Raten);
     * read() Exception wird wie null behandelt. ON/OFF setzen fix, alles andere invertiert.
     * Erfolg: ok(net_set, name, on?="on":"off").
     */
    internal suspend fun toggle(c: Context, mode: String, name: String, read: () -> Boolean?, cmd: (Boolean) -> String): ActionOutcome {
        // A throwing read counts as unknown state, so a plain toggle fails instead of guessing a
        // direction.
        val cur = try { read() } catch (e: Exception) { null }
        val on = when (mode) {
            "ON" -> true
            "OFF" -> false
            else -> cur?.let { !it } ?: return fail(c, R.string.sys_err_state_unknown, name)
        }
        val r = ShizukuShell.exec(c, cmd(on))
        // The failing command and at most 200 characters of its output go into the message.
        if (!r.ok) return fail(c, R.string.sys_err_cmd, cmd(on), r.out.take(200))
        return ok(c, R.string.net_set, name, s(c, if (on) R.string.sys_state_on else R.string.sys_state_off))
    }

    /** Fuehrt cmd via Shizuku aus: Erfolg → ok(okRes), sonst sys_err_cmd mit gekuerzter Ausgabe. */
    internal suspend fun shellOk(c: Context, cmd: String, okRes: Int): ActionOutcome {
        val r = ShizukuShell.exec(c, cmd)
        return if (r.ok) ok(c, okRes) else fail(c, R.string.sys_err_cmd, cmd, r.out.take(200))
    }

    internal suspend fun screenshot(c: Context): ActionOutcome {
        val dir = "/sdcard/Pictures/FutureMagicDroid"
        // Locale.US keeps the timestamp digits ASCII whatever the device locale is, and the name
        // has second resolution.
        val f = "$dir/fmd_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.png"
        // mkdir -p runs first so screencap has a directory to write to. The && skips screencap
        // when mkdir fails.
        val r = ShizukuShell.exec(c, "mkdir -p $dir && screencap -p $f", 15_000)
        if (!r.ok) return fail(c, R.string.sys_err_cmd, "screencap", r.out.take(200))
        try {
            MediaScannerConnection.scanFile(c, arrayOf(f), arrayOf("image/png"), null) // in Galerie/Fotos sichtbar
        } catch (_: Exception) { /* nicht kritisch — Datei liegt bereits unter /sdcard/Pictures/FutureMagicDroid */ }
        // The file path is exported as the variable last_screenshot for later steps.
        return ActionOutcome(
            true,
            s(c, R.string.sys_screenshot_saved, f),
            mapOf("last_screenshot" to f)
        )
    }

    /**
     * Pre-Checks:
     *  (1) act_no_app_selected, wenn pkg.trim leer;
     *  (2) sys_pkg_protected ([pkg]) bei pkg==context.getPackageName() (eigene App)
     *      ODER pkg in PROTECTED. Dann wird cmd() nie ausgefuehrt — niemals frieren.
     * Sonst cmd(pkg) via ShizukuShell; bei Fehler fail(sys_err_cmd, cmd, out.take(200)), bei Erfolg null.
     */
    internal suspend fun pkgCmd(c: Context, pkg: String, cmd: (String) -> String): ActionOutcome? {
        val p = pkg.trim()
        if (p.isEmpty()) return fail(c, R.string.act_no_app_selected)
        // This runs before any exec, so the own package and PROTECTED packages never reach a pm
        // command.
        if (p == c.packageName || p in PROTECTED) return fail(c, R.string.sys_pkg_protected, p)
        val r = ShizukuShell.exec(c, cmd(p))
        return if (r.ok) null else fail(c, R.string.sys_err_cmd, cmd(p), r.out.take(200))
    }

    /** Freeze/Unfreeze: FREEZE/UNFREEZE setzen fix, sonst wird der aktuelle Zustand umgeschaltet. */
    internal suspend fun freeze(c: Context, a: GestureAction): ActionOutcome {
        val pkg = a.param.trim()
        val state = try {
            // For an unknown package this throws, which is reported as a missing app before pkgCmd
            // runs.
            c.packageManager.getApplicationEnabledSetting(pkg)
        } catch (e: Exception) {
            return fail(c, R.string.act_app_missing, pkg)   // app not installed → actionable hint
        }
        // Aktivierte App (DEFAULT/ENABLED) → einfrieren, sonst auftauen.
        val enabled = state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ||
            state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        // In toggle mode an enabled app (DEFAULT or ENABLED) is frozen, and any other state is
        // unfrozen.
        val freeze = when (a.mode) {
            "FREEZE" -> true
            "UNFREEZE" -> false
            else -> enabled            // TOGGLE → flip
        }
        // pkgCmd returns null on success, so only a failure outcome leaves early here.
        pkgCmd(c, pkg) { p ->
            if (freeze) "pm disable-user --user 0 ${ShizukuShell.q(p)}" else "pm enable ${ShizukuShell.q(p)}"
        }?.let { return it }   // guards + Shizuku exec
        val label = a.displayLabel.takeIf { it.isNotBlank() } ?: pkg
        return ok(c, if (freeze) R.string.sys_frozen else R.string.sys_unfrozen, label)
    }

    /* ---- Einmaliger Shell-Befehl ---- */

    /**
     * Pre-Checks:
     *  (1) shell_not_allowed, wenn ctx.options.allowShell==false;
     *  (2) shell_empty, wenn param.trim leer;
     *  (3) timeoutMs = coerceIn(1000, 60000) (Default 15s);
     *  (4) stdout-Cap: SHELL_MAX_OUT Zeichen.
     * Danach ShizukuShell.exec; nicht-leeres extra legt die Ausgabe unter diesem Variablennamen ab.
     */
    internal suspend fun shell(c: Context, a: GestureAction, ctx: RunContext): ActionOutcome {
        if (!ctx.options.allowShell) return fail(c, R.string.shell_not_allowed)
        val cmd = a.param.trim()
        if (cmd.isEmpty()) return fail(c, R.string.shell_empty)
        // A missing timeout becomes 15 s, and the value is clamped to 1–60 s: 500 → 1000, 120000 →
        // 60000.
        val timeout = (a.timeoutMs ?: 15_000L).coerceIn(1000L, 60_000L).toInt()
        val r = ShizukuShell.exec(c, cmd, timeout)
        // The variable keeps up to SHELL_MAX_OUT (4000) characters. The message below shows only
        // the first 200.
        val out = r.out.take(SHELL_MAX_OUT).trimEnd()
        val under = a.extra?.trim().orEmpty()
        return ActionOutcome(
            r.ok,
            s(c, if (r.ok) R.string.shell_done else R.string.shell_failed, r.code, out.take(200)),
            if (under.isNotEmpty()) mapOf(under to out) else emptyMap()
        )
    }

    /* ---- Settings put/delete ---- */

    /** Pre-Check: setting_bad_key, wenn param.trim kein Setting-Key-Whitelist-Treffer. Wert wird shell-gequotet. */
    internal suspend fun setting(c: Context, a: GestureAction): ActionOutcome {
        // Ungültiger/fehlender namespace → Default "system" (mode ist {system,secure,global}).
        val ns = a.mode?.takeIf { it in NAMESPACES } ?: "system"
        val key = a.param.trim()
        if (!SETTING_KEY.matches(key)) return fail(c, R.string.setting_bad_key)
        val value = a.extra ?: ""
        // An empty or missing extra means delete. This path can never store an empty string as a
        // value.
        val cmd = if (value.isEmpty()) "settings delete $ns $key"
        else "settings put $ns $key ${ShizukuShell.q(value)}"
        val r = ShizukuShell.exec(c, cmd)
        return if (r.ok) ok(c, R.string.setting_done, "$ns/$key", value)
        else fail(c, R.string.sys_err_cmd, cmd, r.out.take(200))
    }

    /* ---- Telefon annehmen (Telecom-API, kein Shell-Bypass) ---- */

    /** Pre-Check: call_err_perm, wenn ANSWER_PHONE_CALLS nicht gewaehrt. */
    internal fun answer(c: Context): ActionOutcome {
        // acceptRingingCall needs ANSWER_PHONE_CALLS, so the permission is checked before the
        // call.
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
            return fail(c, R.string.call_err_perm)
        }
        val tm = c.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        tm.acceptRingingCall()
        return ok(c, R.string.call_answered)
    }

    /* ---- SMS senden ---- */

    /**
     * Pre-Checks:
     *  (1) act_no_number, wenn param.trim leer;
     *  (2) sms_empty, wenn body blank;
     *  (3) sms_no_perm, wenn SEND_SMS nicht gewaehrt;
     *  (4) divideMessage → sms_too_long, wenn Anzahl Teile > 10.
     * Versand via sendMultipartTextMessage (Teilung statt stillem Trunkieren).
     */
    internal fun sms(c: Context, a: GestureAction): ActionOutcome {
        val number = a.param.trim()
        val text = a.extra ?: ""
        if (number.isEmpty()) return fail(c, R.string.act_no_number)
        if (text.isBlank()) return fail(c, R.string.sms_empty)
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            return fail(c, R.string.sms_no_perm)
        }
        // From API 31 the SmsManager comes from getSystemService. Older versions fall back to the
        // deprecated default instance.
        val smgr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) c.getSystemService(SmsManager::class.java)!!
        else @Suppress("DEPRECATION") SmsManager.getDefault()
        val parts = smgr.divideMessage(text)                       // segmentgetreue Teilung
        // The limit applies to segments after splitting. Nothing is sent when there are more than
        // 10.
        if (parts.size > 10) return fail(c, R.string.sms_too_long)
        smgr.sendMultipartTextMessage(number, null, parts, null, null)
        return ok(c, R.string.sms_sent, a.displayLabel.takeIf { it.isNotBlank() } ?: number)
    }

    /* ---- Benachrichtigungen lesen/schliessen/antworten ---- */

    private fun needListener(c: Context): ActionOutcome? =
        if (FmdNotificationListener.instance == null) fail(c, R.string.notif_listener_off) else null

    /** Aktive Benachrichtigungen ohne die eigene App, optional nach Paket (param) gefiltert, neueste zuerst. */
    private fun matching(a: GestureAction): List<StatusBarNotification> {
        val pkg = a.param.trim()
        return FmdNotificationListener.active()
            .filter { it.packageName != "com.privarix.app" } // niemals die eigenen Nachrichten
            .filter { pkg.isEmpty() || it.packageName == pkg }
            .sortedByDescending { it.postTime }
    }

    /**
     * NOTIF_READ: Pre-Checks — (1) notif_listener_off, wenn Listener nicht verbunden; (2) notif_none_found, wenn keine
     * Benachrichtigung passt (optionaler Textfilter in extra). Ergebnis als "{target}_app", "{target}_title",
     * "{target}_text" (target leer → "notif"). Message notif_read_done.
     */
    internal fun notifRead(c: Context, a: GestureAction, ctx: RunContext): ActionOutcome {
        needListener(c)?.let { return it }
        val f = a.extra?.trim().orEmpty()
        // An empty filter accepts the newest match. Otherwise title and text are matched the same
        // way a trigger text filter would.
        val sbn = matching(a).firstOrNull { s ->
            f.isEmpty() || FmdNotificationListener.fields(s).run {
                TriggerMatcher.textMatches(TriggerConfig(text = f), title, text)
            }
        } ?: return fail(c, R.string.notif_none_found)
        val x = FmdNotificationListener.fields(sbn)
        // A blank target gives the prefix "notif". A target of "msg" yields msg_app, msg_title and
        // msg_text.
        val key = a.target?.trim().orEmpty().ifEmpty { "notif" }
        return ActionOutcome(
            true,
            s(c, R.string.notif_read_done, x.title.take(60)),
            mapOf("${key}_app" to x.app, "${key}_title" to x.title, "${key}_text" to x.text)
        )
    }

    /**
     * NOTIF_DISMISS: Pre-Check: notif_listener_off, wenn Listener nicht verbunden. Schliesst alle passenden
     * schliessbaren Benachrichtigungen (optionaler Textfilter in extra). Message notif_dismissed mit der Anzahl.
     */
    internal fun notifDismiss(c: Context, a: GestureAction): ActionOutcome {
        needListener(c)?.let { return it }
        val f = a.extra?.trim().orEmpty()
        // Only clearable notifications are cancelled. The reported count is the number of cancel
        // requests made, even when that is zero.
        val targets = matching(a).filter { it.isClearable }.filter { s ->
            f.isEmpty() || FmdNotificationListener.fields(s).run {
                TriggerMatcher.textMatches(TriggerConfig(text = f), title, text)
            }
        }
        targets.forEach { FmdNotificationListener.cancel(it.key) }
        return ok(c, R.string.notif_dismissed, targets.size)
    }

    /** Inline-Antwort-Action: erster Button mit RemoteInput, der Freitext erlaubt (typisch 'Reply'). */
    private fun replyAction(sbn: StatusBarNotification): Notification.Action? =
        sbn.notification.actions
            ?.firstOrNull { it.remoteInputs?.any { ri -> ri.allowFreeFormInput } == true }

    /**
     * NOTIF_REPLY: Pre-Checks: (1) reply_not_allowed, wenn ctx.options.allowAutoReply==false;
     * (2) notif_listener_off, wenn Listener inaktiv; (3) reply_empty, wenn body blank;
     * (4) reply_no_target, wenn keine passende Benachrichtigung eine Inline-Antwort (RemoteInput) anbietet.
     * Bevorzugt die ausloesende Benachrichtigung (Trigger-`key`), sonst die neueste beantwortbare.
     * Antwort via PendingIntent + RemoteInput (gleicher Pfad wie echte Inline-Antworten).
     */
    internal fun notifReply(c: Context, a: GestureAction, ctx: RunContext): ActionOutcome {
        // The allowAutoReply option is checked before anything else, so a disabled option fails
        // even when the listener is off.
        if (!ctx.options.allowAutoReply) return fail(c, R.string.reply_not_allowed)
        needListener(c)?.let { return it }
        val text = a.extra ?: ""
        if (text.isBlank()) return fail(c, R.string.reply_empty)
        val triggerKey = ctx.trigger["key"] as String?
        val pool = matching(a)
        // The notification that fired the trigger wins only if it also offers a free-form reply.
        // Otherwise the newest replyable match is used. A null or foreign trigger key simply falls
        // through to the second search.
        val trgt = pool.firstOrNull { it.key == triggerKey && replyAction(it) != null }
            ?: pool.firstOrNull { replyAction(it) != null }
            ?: return fail(c, R.string.reply_no_target)
        // trgt was picked only where replyAction returned non-null, so this repeats that lookup on
        // the same notification.
        val act = replyAction(trgt)!!
        val remote = act.remoteInputs ?: return fail(c, R.string.reply_no_target)
        val fillIn = Intent()
        // Every RemoteInput of the action gets the same text under its own resultKey. This covers
        // actions that declare more than one input.
        val results = Bundle().apply { remote.forEach { r -> putCharSequence(r.resultKey, text) } }
        RemoteInput.addResultsToIntent(remote, fillIn, results)
        // The fill-in intent carries the RemoteInput results into the app's own reply
        // PendingIntent, with request code 0.
        act.actionIntent.send(c, 0, fillIn)
        return ok(c, R.string.reply_sent, FmdNotificationListener.fields(trgt).title.take(40))
    }
}

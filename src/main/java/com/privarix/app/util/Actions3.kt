package com.privarix.app.util

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Path
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.telecom.TelecomManager
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.VarType
import com.privarix.app.engine.NotifButtonReceiver
import com.privarix.app.engine.RunContext
import com.privarix.app.engine.VarOps
import com.privarix.app.interop.ReaderLink
import com.privarix.app.service.GestureAccessibilityService
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Variables, sound, calls, notifications, screen gestures and the screen-reader link: the action
 * types no other handler takes. [run] returns null for any other type.
 */
object Actions3 {

    private const val CHANNEL = "fmd_custom"
    /** Notification id of slot n is NOTIF_BASE + n (slots 1..99). */
    private const val NOTIF_BASE = 4000
    private const val BUTTON_ACTION = "com.privarix.app.NOTIF_BUTTON"

    private fun s(c: Context, id: Int, vararg x: Any) = L10n.str(c, id, *x)
    private fun ok(c: Context, id: Int, vararg x: Any) = ActionOutcome(true, s(c, id, *x))
    private fun fail(c: Context, id: Int, vararg x: Any) = ActionOutcome(false, s(c, id, *x))

    suspend fun run(c: Context, a: GestureAction, ctx: RunContext): ActionOutcome? = when (a.type) {
        ActionType.VAR_SET, ActionType.VAR_INC, ActionType.VAR_DEC,
        ActionType.VAR_APPEND, ActionType.VAR_CLEAR -> variable(c, a, ctx)
        ActionType.SOUND_VOLUME -> volume(c, a)
        ActionType.SOUND_RINGER -> {
            val mode = when (a.mode) {
                "VIBRATE" -> AudioManager.RINGER_MODE_VIBRATE
                "SILENT" -> AudioManager.RINGER_MODE_SILENT
                else -> AudioManager.RINGER_MODE_NORMAL
            }
            c.getSystemService(AudioManager::class.java)!!.ringerMode = mode
            ok(c, R.string.ringer_done, s(c, ringerLabel(a.mode)))
        }
        ActionType.SOUND_PLAY -> play(c, a)
        ActionType.SOUND_TTS ->
            if (a.param.isBlank()) fail(c, R.string.tts_err_empty)
            else if (speak(c, a.param)) ok(c, R.string.tts_done)
            else fail(c, R.string.tts_err_init)
        ActionType.SOUND_VIBRATE -> vibrate(c, a.param)
        ActionType.CALL_REJECT, ActionType.CALL_END -> endCall(c)
        ActionType.NOTIF_SHOW -> showNotification(c, a)
        ActionType.NOTIF_CLEAR -> {
            val nm = c.getSystemService(NotificationManager::class.java)!!
            val slot = a.value ?: 0
            // 0 clears every slot this action can post.
            if (slot == 0) (1..99).forEach { nm.cancel(NOTIF_BASE + it) } else nm.cancel(NOTIF_BASE + slot)
            ok(c, R.string.notif_cleared)
        }
        ActionType.UI_SWIPE -> swipe(c, a)
        ActionType.UI_GLOBAL -> global(c, a.mode)
        ActionType.SR_ACTION -> reader(c, ReaderLink.runAction(c, a.mode ?: ReaderLink.ACTIONS[0]))
        ActionType.SR_SPEAK ->
            if (a.param.isBlank()) fail(c, R.string.tts_err_empty)
            else reader(c, ReaderLink.speak(c, a.param, a.mode == ReaderLink.SPEAK_QUEUE))
        else -> null
    }

    /** Speaks [msg] aloud (the result of an action run by a rule). */
    suspend fun announce(c: Context, msg: String) {
        if (msg.isNotBlank()) speak(c, msg)
    }

    // ── labels ──────────────────────────────────────────────────────────────

    @StringRes fun streamLabel(mode: String?): Int = when (mode) {
        "MEDIA" -> R.string.stream_media
        "ALARM" -> R.string.stream_alarm
        "NOTIFICATION" -> R.string.stream_notification
        "CALL" -> R.string.stream_call
        else -> R.string.stream_ring
    }

    @StringRes fun ringerLabel(mode: String?): Int = when (mode) {
        "VIBRATE" -> R.string.ringer_vibrate
        "SILENT" -> R.string.ringer_silent
        else -> R.string.ringer_normal
    }

    @StringRes fun directionLabel(mode: String?): Int = when (mode) {
        "DOWN" -> R.string.dir_down
        "LEFT" -> R.string.dir_left
        "RIGHT" -> R.string.dir_right
        else -> R.string.dir_up
    }

    @StringRes fun globalLabel(mode: String?): Int = when (mode) {
        "HOME" -> R.string.glob_home
        "RECENTS" -> R.string.glob_recents
        "NOTIFICATIONS" -> R.string.glob_notifications
        "QUICK_SETTINGS" -> R.string.glob_quick
        "POWER_DIALOG" -> R.string.glob_power
        "LOCK_SCREEN" -> R.string.glob_lock
        "SCREENSHOT" -> R.string.glob_screenshot
        else -> R.string.glob_back
    }

    // ── variables ───────────────────────────────────────────────────────────

    /** param = variable name, extra = value / amount / text; VAR_SET: mode = type, target LOCAL. */
    private fun variable(c: Context, a: GestureAction, ctx: RunContext): ActionOutcome {
        val name = a.param.trim()
        val x = a.extra.orEmpty()
        val r = when (a.type) {
            ActionType.VAR_SET -> VarOps.set(ctx.scope, name, x,
                VarType.entries.firstOrNull { it.name == a.mode } ?: VarType.TEXT, a.target == "LOCAL")
            ActionType.VAR_INC -> VarOps.add(ctx.scope, name, x, 1)
            ActionType.VAR_DEC -> VarOps.add(ctx.scope, name, x, -1)
            ActionType.VAR_APPEND -> VarOps.append(ctx.scope, name, x)
            else -> VarOps.clear(ctx.scope, name)
        }
        return when (r.err) {
            null -> ok(c, R.string.var_set_summary, name, r.value.take(80))
            VarOps.Err.BAD_NAME -> fail(c, R.string.var_err_name)
            VarOps.Err.NOT_A_NUMBER -> fail(c, R.string.var_err_number, name)
            VarOps.Err.BAD_VALUE -> fail(c, R.string.var_err_value)
            VarOps.Err.MISSING -> fail(c, R.string.var_err_missing, name)
        }
    }

    // ── sound ───────────────────────────────────────────────────────────────

    private fun volume(c: Context, a: GestureAction): ActionOutcome {
        val am = c.getSystemService(AudioManager::class.java)!!
        val stream = when (a.mode) {
            "MEDIA" -> AudioManager.STREAM_MUSIC
            "ALARM" -> AudioManager.STREAM_ALARM
            "NOTIFICATION" -> AudioManager.STREAM_NOTIFICATION
            "CALL" -> AudioManager.STREAM_VOICE_CALL
            else -> AudioManager.STREAM_RING
        }
        val pct = (a.value ?: 50).coerceIn(0, 100)
        am.setStreamVolume(stream, (am.getStreamMaxVolume(stream) * pct + 50) / 100, 0)
        return ok(c, R.string.vol_done, s(c, streamLabel(a.mode)), pct)
    }

    /** The ringtone playing now; a new play stops it first. */
    @Volatile private var ringtone: Ringtone? = null

    /** param = a sound's uri, else the default alarm (mode ALARM) or notification sound. */
    private fun play(c: Context, a: GestureAction): ActionOutcome {
        val alarm = a.mode == "ALARM"
        val uri = if (a.param.isNotBlank()) Uri.parse(a.param)
            else RingtoneManager.getDefaultUri(if (alarm) RingtoneManager.TYPE_ALARM else RingtoneManager.TYPE_NOTIFICATION)
        val r = uri?.let { RingtoneManager.getRingtone(c, it) } ?: return fail(c, R.string.sound_err_none)
        r.audioAttributes = AudioAttributes.Builder()
            .setUsage(if (alarm) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION).build()
        ringtone?.stop()
        ringtone = r
        r.play()
        return ok(c, R.string.sound_playing, s(c, when {
            a.param.isNotBlank() -> R.string.sound_custom
            alarm -> R.string.sound_alarm
            else -> R.string.sound_notification
        }))
    }

    /** param = "on,off,on…" in ms, e.g. "200,100,200". */
    private fun vibrate(c: Context, pattern: String): ActionOutcome {
        val ms = pattern.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .map { it.toLongOrNull()?.takeIf { v -> v in 0L..10_000L } ?: return fail(c, R.string.vib_err_pattern) }
        if (ms.none { it > 0 }) return fail(c, R.string.vib_err_pattern)
        val v = c.getSystemService(Vibrator::class.java)?.takeIf { it.hasVibrator() }
            ?: return fail(c, R.string.vib_err_none)
        v.vibrate(VibrationEffect.createWaveform((listOf(0L) + ms).toLongArray(), -1))
        return ok(c, R.string.vib_done)
    }

    private var tts: TextToSpeech? = null
    private val ttsLock = Mutex()

    /** Speaks through the phone's text-to-speech in the app language; false if it can't start. */
    private suspend fun speak(c: Context, text: String): Boolean {
        val t = ttsLock.withLock {
            tts ?: run {
                var made: TextToSpeech? = null
                withTimeoutOrNull(5000) {
                    suspendCancellableCoroutine<TextToSpeech?> { cont ->
                        lateinit var e: TextToSpeech
                        e = TextToSpeech(c.applicationContext) { st ->
                            if (cont.isActive) cont.resume(if (st == TextToSpeech.SUCCESS) e else null)
                        }
                        made = e
                    }
                }.also { if (it == null) made?.shutdown() }
            }?.also { tts = it }
        } ?: return false
        try { t.language = L10n.ctx(c).resources.configuration.locales[0] } catch (_: Exception) {}
        return t.speak(text.take(TextToSpeech.getMaxSpeechInputLength()), TextToSpeech.QUEUE_ADD, null, "fmd_a3") ==
            TextToSpeech.SUCCESS
    }

    // ── calls ───────────────────────────────────────────────────────────────

    /** Rejects a ringing call or ends the current one. */
    private fun endCall(c: Context): ActionOutcome {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return fail(c, R.string.call_err_api)
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.ANSWER_PHONE_CALLS) !=
            PackageManager.PERMISSION_GRANTED) return fail(c, R.string.call_err_perm)
        @Suppress("DEPRECATION")
        return if (c.getSystemService(TelecomManager::class.java)!!.endCall()) ok(c, R.string.call_ended_ok)
               else fail(c, R.string.call_err_none)
    }

    // ── notifications ───────────────────────────────────────────────────────

    /** param = title, extra = text, value = slot (1..99), buttons run rules (NotifButtonReceiver). */
    private fun showNotification(c: Context, a: GestureAction): ActionOutcome {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return fail(c, R.string.notif_err_perm)
        val nm = c.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CHANNEL, s(c, R.string.notif_channel_custom),
            NotificationManager.IMPORTANCE_DEFAULT))
        val slot = (a.value ?: 1).coerceIn(1, 99)
        val b = NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(a.param)
            .setContentText(a.extra)
            .setStyle(NotificationCompat.BigTextStyle().bigText(a.extra))
            .setAutoCancel(true)
        a.buttons.orEmpty().take(3).forEachIndexed { i, btn ->
            val intent = Intent(c, NotifButtonReceiver::class.java).setAction(BUTTON_ACTION)
                .putExtra("rule_id", btn.ruleId).putExtra("rule_name", btn.ruleName)
            val pi = PendingIntent.getBroadcast(c, slot * 10 + i, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            b.addAction(0, btn.label, pi)
        }
        nm.notify(NOTIF_BASE + slot, b.build())
        return ok(c, R.string.notif_shown, a.param)
    }

    // ── screen ──────────────────────────────────────────────────────────────

    /** A swipe across the middle of the screen; value = duration in ms (default 300). */
    private suspend fun swipe(c: Context, a: GestureAction): ActionOutcome {
        val svc = GestureAccessibilityService.instance ?: return fail(c, R.string.ui_err_service_off)
        val dm = svc.resources.displayMetrics
        val w = dm.widthPixels.toFloat(); val h = dm.heightPixels.toFloat()
        val (x0, y0, x1, y1) = when (a.mode) {
            "DOWN" -> listOf(w / 2, h * 0.3f, w / 2, h * 0.7f)
            "LEFT" -> listOf(w * 0.8f, h / 2, w * 0.2f, h / 2)
            "RIGHT" -> listOf(w * 0.2f, h / 2, w * 0.8f, h / 2)
            else -> listOf(w / 2, h * 0.7f, w / 2, h * 0.3f)
        }
        val path = Path().apply { moveTo(x0, y0); lineTo(x1, y1) }
        val dir = s(c, directionLabel(a.mode))
        return if (UiInteraction.gesture(svc, path, (a.value ?: 300).coerceIn(50, 5000).toLong()))
            ok(c, R.string.swipe_done, dir) else fail(c, R.string.swipe_err, dir)
    }

    private fun global(c: Context, mode: String?): ActionOutcome {
        val svc = GestureAccessibilityService.instance ?: return fail(c, R.string.ui_err_service_off)
        val action = when (mode) {
            "HOME" -> AccessibilityService.GLOBAL_ACTION_HOME
            "RECENTS" -> AccessibilityService.GLOBAL_ACTION_RECENTS
            "NOTIFICATIONS" -> AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS
            "QUICK_SETTINGS" -> AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS
            "POWER_DIALOG" -> AccessibilityService.GLOBAL_ACTION_POWER_DIALOG
            "LOCK_SCREEN" -> AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN
            "SCREENSHOT" -> AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT
            else -> AccessibilityService.GLOBAL_ACTION_BACK
        }
        val label = s(c, globalLabel(mode))
        return if (svc.performGlobalAction(action)) ok(c, R.string.glob_done, label) else fail(c, R.string.glob_err, label)
    }

    // ── screen reader link ──────────────────────────────────────────────────

    private fun reader(c: Context, code: Int): ActionOutcome =
        if (code == ReaderLink.RES_DONE) ok(c, R.string.srl_done) else fail(c, ReaderLink.errorRes(code))
}

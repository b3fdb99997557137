package com.privarix.app.util

import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.SystemClock
import android.view.KeyEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.privarix.app.R
import com.privarix.app.notif.FmdNotificationListener
import com.privarix.app.service.GestureAccessibilityService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Parses spoken commands into media actions, sends media keys, and falls back to tapping on-screen
 * controls through the accessibility service.
 */
object MediaControl {

    /**
     * كلمات Play/Pause لإيجاد زر التشغيل/الإيقاف في الواجهة.
     */
    private val PLAY_WORDS = Regex(
        """^(play|pause|تشغيل|إيقاف مؤقت|ايقاف مؤقت|إيقاف|ايقاف)\b|play video|pause video|تشغيل الفيديو|إيقاف الفيديو""",
        RegexOption.IGNORE_CASE
    )

    /**
     * Trimmed so leading spaces don't defeat the ^-anchored words, while phrases like "play video"
     * match anywhere.
     */
    fun isPlayPause(label: String): Boolean = PLAY_WORDS.containsMatchIn(label.trim())

    /** أوامر التحكم بالوسائط مع رمز مفتاح الوسائط المقابل لكل أمر. */
    enum class Cmd(val key: Int) {
        TOGGLE(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
        PLAY(KeyEvent.KEYCODE_MEDIA_PLAY),
        PAUSE(KeyEvent.KEYCODE_MEDIA_PAUSE),
        NEXT(KeyEvent.KEYCODE_MEDIA_NEXT),
        PREV(KeyEvent.KEYCODE_MEDIA_PREVIOUS),
        /** تقديم ١٠ ثوانٍ */
        FWD(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD),
        /** إرجاع ١٠ ثوانٍ */
        BACK(KeyEvent.KEYCODE_MEDIA_REWIND)
    }

    /**
     * يحلّل المنطوق إلى أمر تحكم، أو `null` إذا لم يكن أمر وسائط.
     */
    fun parse(t0: String): Cmd? {
        var s = t0.lowercase()
        s = s.replace(Regex("""[ً-ْـ]"""), "")   // حركات + تمدد
        // Normalises alef forms, ta marbuta and alef maqsura, so one spelling per pattern covers
        // the variants, e.g. "الأغنية" becomes "الاغنيه".
        s = s.replace(Regex("[أإآ]"), "ا").replace('ة', 'ه').replace('ى', 'ي')

        val mediaCtx = Regex(
            """الفيديو|فيديو|المقطع|مقطع|الاغنيه|اغنيه|الصوت|يوتيوب|الموسيقى|البودكاست|video|song|music|track|youtube|media|podcast"""
        ).containsMatchIn(s)

        // تقديم/إرجاع ١٠ ثوانٍ (له الأولوية قبل التشغيل العام)
        if (Regex("""(قدم|قدّم|تقدم|اسبق|سرع).{0,12}(10|عشر)|forward|skip ahead|ahead 10""").containsMatchIn(s)) return Cmd.FWD
        if (Regex("""(رجع|ارجع|رجّع).{0,12}(10|عشر)|rewind|back 10|go back 10""").containsMatchIn(s)) return Cmd.BACK

        // Without media words, a short utterance under 25 chars such as "next" still counts;
        // longer sentences need context.
        if (Regex("""(التالي|اللي بعده|بعده|next)""").containsMatchIn(s)
            && (mediaCtx || s.contains("شغل") || s.length < 25)) return Cmd.NEXT

        if (Regex("""(السابق|اللي قبله|previous)""").containsMatchIn(s)
            && (mediaCtx || s.length < 25)) return Cmd.PREV

        // إيقاف مؤقت/إيقاف — يشترط سياق وسائط.
        if (mediaCtx && Regex("""وقف|وقّف|اوقف|بوز|ايقاف|سكر|pause|stop""").containsMatchIn(s))
            return Cmd.PAUSE

        // Checked after PAUSE, so an utterance matching both stop and play words pauses.
        if (mediaCtx && Regex("""شغل|كمل|كمّل|استئناف|ابدا|resume|play|continue""").containsMatchIn(s))
            return Cmd.PLAY

        return null
    }

    /**
     * Down and up share downTime t; the up event is stamped 20 ms later so the pair forms one
     * press.
     */
    private fun key(context: Context, code: Int) {
        val am = context.getSystemService(AudioManager::class.java)!!
        val t = SystemClock.uptimeMillis()
        am.dispatchMediaKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
        am.dispatchMediaKeyEvent(KeyEvent(t, t + 20, KeyEvent.ACTION_UP, code, 0))
    }

    /**
     * ينفّذ الأمر، ثم يتحقق بـ isMusicActive، ويلجأ إلى نقر زر التشغيل/الإيقاف
     * في الواجهة كاحتياط. يُرجع true إذا تم التنفيذ.
     */
    suspend fun run(c: Context, cmd: Cmd): Boolean = withContext(Dispatchers.Main) {
        val am = c.getSystemService(AudioManager::class.java)!!
        // Snapshot taken before any key is sent; later branches compare against this, not the live
        // state.
        val onPresent = am.isMusicActive

        // إرجاع/تقديم ١٠ ثوانٍ: أولاً عبر MediaSession بتحريك مكان القراءة،
        // ومفاتيح الترجيع/التقديم كاحتياط.
        if (cmd == Cmd.FWD || cmd == Cmd.BACK) {
            // +10000 ms for FWD, -10000 ms for BACK.
            val ms = 10_000L * if (cmd == Cmd.FWD) 1 else -1
            // Reports success either way; neither the seek nor the key result is checked.
            if (!seekSession(c, ms)) key(c, cmd.key)
            return@withContext true
        }

        // تشغيل أو تبديل والصوت متوقف: يُرسَل مفتاح التشغيل، وإن لم يبدأ الصوت
        // خلال 400ms يُنقر زر التشغيل في الواجهة.
        if (!onPresent && (cmd == Cmd.PLAY || cmd == Cmd.TOGGLE)) {
            key(c, KeyEvent.KEYCODE_MEDIA_PLAY)
            delay(400)
            if (am.isMusicActive) return@withContext true
            return@withContext tapPlayPause(playing = true)
        }
        // إيقاف والصوت متوقف أصلاً: محاولة نقر زر الإيقاف في الواجهة، والنتيجة دائماً true.
        if (cmd == Cmd.PAUSE && !onPresent) {
            tapPlayPause(playing = false)
            return@withContext true
        }

        // TOGGLE only reaches here with audio already active, so it maps to PAUSE.
        val code = if (cmd == Cmd.TOGGLE)
            (if (onPresent) KeyEvent.KEYCODE_MEDIA_PAUSE else KeyEvent.KEYCODE_MEDIA_PLAY)
        else cmd.key
        key(c, code)
        if (cmd == Cmd.PAUSE || cmd == Cmd.TOGGLE) {
            delay(400)
            // Audio still active 400 ms after a pause key means the player ignored it, so the
            // on-screen button is tapped instead.
            if (am.isMusicActive && onPresent) return@withContext tapPlayPause(playing = false)
        }
        return@withContext true
    }

    /**
     * ينقل مكان القراءة في أول جلسة نشطة لها حالة تشغيل (تقديم/إرجاع المقطع)؛
     * يُرجع false إن تعذّر ذلك فيُستخدم مفتاح الاحتياط.
     */
    private fun seekSession(context: Context, deltaMs: Long): Boolean = try {
        val msm = context.getSystemService(MediaSessionManager::class.java)!!
        // Session listing is granted to an enabled notification listener.
        val cn = ComponentName(context, FmdNotificationListener::class.java)
        // Any exception, such as a refused session listing, is caught below and yields false.
        val sessions = msm.getActiveSessions(cn)
        val s = sessions.firstOrNull { it.playbackState != null }
        val pos = s?.playbackState?.let {
            if (it.state == PlaybackState.STATE_PLAYING && it.position >= 0 && it.lastPositionUpdateTime > 0)
                it.position + ((SystemClock.elapsedRealtime() - it.lastPositionUpdateTime) * it.playbackSpeed).toLong()
            else it.position
        }
        if (s != null && pos != null && pos >= 0) {
            // Clamped at zero: position 4000 with delta -10000 seeks to 0.
            s.transportControls.seekTo((pos + deltaMs).coerceAtLeast(0))
            true
        } else false
    } catch (e: Throwable) { false }

    /** ينقر زر Play/Pause في نوافذ الواجهة الحالية، وإن لم يجده في المحاولة الأولى
     *  ينقر حاوية المشغّل ثم يعيد المحاولة. يُعيد true عند النجاح، false عند الفشل. */
    private suspend fun tapPlayPause(@Suppress("UNUSED_PARAMETER") playing: Boolean): Boolean {
        val svc = GestureAccessibilityService.instance ?: return false
        // محاولتان، بينهما نقرة على حاوية المشغّل وانتظار 350ms.
        for (attempt in 0 until 2) {
            val roots = try {
                // Window listing can throw or come back empty; the active window root is then
                // used.
                svc.windows.mapNotNull { it.root }
            } catch (e: Exception) {
                emptyList<AccessibilityNodeInfo>()
            }.ifEmpty {
                listOfNotNull(svc.rootInActiveWindow)
            }

            for (root in roots) {
                find(root)?.let { btn ->
                    if (btn.performAction(AccessibilityNodeInfo.ACTION_CLICK)) return true
                }
            }

            // المحاولة الأولى فقط: نقر حاوية المشغّل لإظهار أزرار التحكم قبل إعادة البحث.
            if (attempt == 0) {
                for (root in roots) {
                    val player = findPlayer(root)
                    if (player != null) {
                        // Click result is ignored, and only the first player container found is
                        // tapped.
                        player.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                        break
                    }
                }
                // Gives the player time to show its controls before the second search.
                delay(350)
            }
        }
        return false
    }

    private fun find(node: AccessibilityNodeInfo, depth: Int = 0): AccessibilityNodeInfo? {
        // Depth cap bounds recursion on very deep trees.
        if (depth > 40) return null
        val desc = (node.contentDescription ?: node.text ?: "").toString()
        // Enabled alone is enough, so a non-clickable label can match; if its click fails the loop
        // moves to the next root.
        if (desc.isNotBlank() && isPlayPause(desc) && (node.isClickable || node.isEnabled)) return node
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            find(child, depth + 1)?.let { return it }
        }
        return null
    }

    /** يُرجع أول عنصر قابل للنقر يحتوي معرّفه على "player"، كاحتياط عند تعذّر إيجاد زر التشغيل. */
    private fun findPlayer(node: AccessibilityNodeInfo, depth: Int = 0): AccessibilityNodeInfo? {
        if (depth > 40) return null
        val id = node.viewIdResourceName ?: ""
        // Case-insensitive substring match, so any id containing "player" qualifies.
        if (id.contains("player", ignoreCase = true) && node.isClickable) return node
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            findPlayer(child, depth + 1)?.let { return it }
        }
        return null
    }

    fun label(c: Context, cmd: Cmd): String = c.getString(
        when (cmd) {
            Cmd.TOGGLE -> R.string.a_media_toggle
            Cmd.PLAY   -> R.string.a_media_play
            Cmd.PAUSE  -> R.string.a_media_pause
            Cmd.NEXT   -> R.string.a_media_next
            Cmd.PREV   -> R.string.a_media_prev
            Cmd.FWD    -> R.string.a_media_fwd
            Cmd.BACK   -> R.string.a_media_back
        }
    )
}

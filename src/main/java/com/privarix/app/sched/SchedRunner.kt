package com.privarix.app.sched

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.engine.RuleRunner
import com.privarix.app.lightning.LightningActivity
import com.privarix.app.notif.FmdNotificationListener
import com.privarix.app.roles.RoleSpeak
import com.privarix.app.service.GestureAccessibilityService
import com.privarix.app.util.AppListHelper
import com.privarix.app.util.L10n
import com.privarix.app.util.RuleDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 到点执行任务：闹钟、应用内计时器与重排补触发都走 [fireFromTimer]，同一时刻只执行一次。
 */
object SchedRunner {
    private const val CH_GO = "fmd_sched_go"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 执行 [id] 在 [at] 这一时刻的触发；已执行过（或已改期、已取消）则什么也不做。 */
    fun fireFromTimer(app: Context, id: Int, at: Long) {
        val t = synchronized(this) {
            val t = SchedStore.all(app).firstOrNull { it.id == id } ?: return
            // The alarm and the in-app timer both fire for one moment; the first one wins.
            if (t.atMillis != at || t.firedAt == at) return
            // Daily tasks move on strictly after this moment; single ones are done.
            if (t.daily) Scheduler.add(app, Scheduler.nextDaily(t.copy(firedAt = at), maxOf(at, System.currentTimeMillis())))
            else SchedStore.remove(app, id)
            t
        }
        SchedService.cancelTimer(id)
        scope.launch { run(app.applicationContext, t) }
    }

    suspend fun run(app: Context, t: SchedTask) {
        val s: (Int, Array<Any>) -> String = { id, a -> L10n.str(app, id, *a) }
        when (t.act) {
            SchedParse.Act.CALL -> {
                val num = number(app, t.target)
                    ?: return RoleSpeak.speak(app, s(R.string.fmd_sched_no_contact, arrayOf(t.target)))
                val call = ContextCompat.checkSelfPermission(app, Manifest.permission.CALL_PHONE) ==
                    PackageManager.PERMISSION_GRANTED
                go(app, t, Intent(if (call) Intent.ACTION_CALL else Intent.ACTION_DIAL, Uri.parse("tel:$num")), s)
            }
            SchedParse.Act.OPEN_APP -> openApp(app, t, s)
            SchedParse.Act.RUN_RULE, SchedParse.Act.PLAY -> {
                val a = app as? PrivaRixApp ?: return
                val rule = RuleRunner.findRule(a, "", t.target)
                when {
                    rule != null -> RuleDispatcher.runRuleById(a, rule.id, mapOf("trigger" to "SCHEDULED"))
                    // "play" may also name an app.
                    t.act == SchedParse.Act.PLAY -> openApp(app, t, s)
                    else -> RoleSpeak.speak(app, s(R.string.lt_rule_not_found,
                        arrayOf(t.target, a.ruleRepository.getAll().joinToString(s(R.string.lt_sep, arrayOf())) { it.name })))
                }
            }
            SchedParse.Act.READ_MSGS -> {
                val lines = FmdNotificationListener.active().filter { it.packageName != app.packageName }
                    .sortedByDescending { it.postTime }.take(5)
                    .map { FmdNotificationListener.fields(it) }.filter { it.title.isNotBlank() || it.text.isNotBlank() }
                    .map { s(R.string.fmd_sched_msg_line, arrayOf(it.title, it.text.take(200))) }
                RoleSpeak.speak(app, if (lines.isEmpty()) s(R.string.fmd_sched_no_msgs, arrayOf())
                    else lines.joinToString(s(R.string.lt_sep, arrayOf())))
            }
            SchedParse.Act.REMIND -> {
                val say = s(R.string.fmd_sched_remind_say, arrayOf(t.target))
                notify(app, t, say, null, s)
                RoleSpeak.speak(app, say)
            }
            SchedParse.Act.PROMPT -> go(app, t, LightningActivity.intent(app, false), s)
        }
    }

    private fun openApp(app: Context, t: SchedTask, s: (Int, Array<Any>) -> String) {
        val q = t.target.lowercase()
        val hit = AppListHelper.listLaunchableApps(app).firstOrNull { it.label.lowercase() == q }
            ?: AppListHelper.listLaunchableApps(app).firstOrNull { it.label.lowercase().contains(q) }
        val i = hit?.let { app.packageManager.getLaunchIntentForPackage(it.packageName) }
            ?: return RoleSpeak.speak(app, s(R.string.fmd_sched_no_app, arrayOf(t.target)))
        go(app, t, i, s)
    }

    /** 号码：目标本身含 3 位以上数字则直接用，否则按联系人名查。 */
    private fun number(c: Context, who: String): String? {
        val digits = who.filter { it.isDigit() || it == '+' }
        if (digits.length >= 3) return digits
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED) return null
        val p = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val name = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        return c.contentResolver.query(p, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
            "$name LIKE ?", arrayOf("%$who%"), null)?.use { if (it.moveToFirst()) it.getString(0) else null }
    }

    /**
     * 启动界面：后台只有无障碍服务在线时才能直接启动，否则发一条点按即执行的通知并念出提示。
     */
    private fun go(app: Context, t: SchedTask, i: Intent, s: (Int, Array<Any>) -> String) {
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (GestureAccessibilityService.instance != null) try { app.startActivity(i); return } catch (_: Exception) {}
        val what = SchedSay.what(t, s)
        notify(app, t, s(R.string.fmd_sched_tap_text, arrayOf(what)), i, s)
        RoleSpeak.speak(app, s(R.string.fmd_sched_tap_say, arrayOf(what)))
    }

    private fun notify(app: Context, t: SchedTask, text: String, i: Intent?, s: (Int, Array<Any>) -> String) {
        val nm = app.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(CH_GO, s(R.string.fmd_sched_channel_go, arrayOf()),
            NotificationManager.IMPORTANCE_HIGH))
        val b = NotificationCompat.Builder(app, CH_GO).setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(s(R.string.fmd_sched_tap_title, arrayOf())).setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true)
        i?.let { b.setContentIntent(PendingIntent.getActivity(app, t.id, it,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)) }
        try { nm.notify(20_000 + t.id, b.build()) } catch (_: SecurityException) {}
    }
}

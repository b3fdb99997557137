package com.privarix.app.notif

import android.content.Context
import android.service.notification.StatusBarNotification
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.RuleOptions
import com.privarix.app.engine.RunContext
import com.privarix.app.engine.VarScope
import com.privarix.app.lightning.LightningEars
import com.privarix.app.lightning.LightningSettings
import com.privarix.app.roles.RoleSpeak
import com.privarix.app.system.MaxActions
import com.privarix.app.util.L10n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads posted notifications aloud when Lightning's "Announce notifications" switch is on and,
 * with "Offer to reply by voice", listens once afterwards and sends what was heard as the inline
 * reply of that notification.
 */
object NotifAnnounce {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun onPosted(c: Context, sbn: StatusBarNotification) {
        val s = LightningSettings(c)
        if (!s.notifAnnounce) return
        val f = FmdNotificationListener.fields(sbn)
        // Notifications without words (progress, media) are not read.
        if (f.title.isBlank() && f.text.isBlank()) return
        val app = c.applicationContext
        val label = try {
            app.packageManager.getApplicationLabel(app.packageManager.getApplicationInfo(f.app, 0)).toString()
        } catch (_: Exception) { f.app }
        val replyable = sbn.notification.actions
            ?.any { a -> a.remoteInputs?.any { it.allowFreeFormInput } == true } == true
        scope.launch {
            RoleSpeak.speakAwait(app, listOf(label, f.title, f.text.take(300))
                .filter { it.isNotBlank() }.distinct().joinToString(". "))
            if (!replyable || !s.notifAnnounceReply) return@launch
            val heard = withContext(Dispatchers.Main) {
                LightningEars(app).listen(L10n.currentTag(app).ifBlank { "ar" })
            }
            val text = (heard as? LightningEars.Heard.Text)?.text?.trim().orEmpty()
            if (text.isEmpty()) return@launch
            // The same inline-reply path as the NOTIF_REPLY action, aimed at this notification.
            val r = MaxActions.notifReply(app,
                GestureAction(ActionType.NOTIF_REPLY, param = f.app, extra = text),
                RunContext(0L, "", RuleOptions(allowAutoReply = true), VarScope(emptyList()),
                    mapOf("key" to sbn.key)))
            RoleSpeak.speak(app, r.message)
        }
    }
}

package com.privarix.app.lightning

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.privarix.app.R
import com.privarix.app.system.NameMatch
import com.privarix.app.util.YouTubePlay
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Lightning tools: confirmation prompts, "which one?" follow-ups and on-device lookups.
 */
class LightningTools(private val c: Context) {

    /**
     * Only one "which one?" question is held; asking another replaces it.
     */
    @Volatile private var pending: Pending? = null

    /** How SELF tools are carried out; set from outside. */
    @Volatile var self: (suspend (LtCall) -> JsonObject?)? = null

    /** Uptime at which an uninstall confirmation was shown, by package. */
    private val prompted = ConcurrentHashMap<String, Long>()

    /** Uptime at which an uninstall was approved, by package. */
    private val approved = ConcurrentHashMap<String, Long>()

    internal suspend fun youtube(title: String, channel: String): JsonObject {
        val o = YouTubePlay.play(c, title, channel)
        return if (o.ok) Lt.ok(o.message) else Lt.fail(o.message)
    }

    /** The question to ask before running [call], or null when it needs no confirmation. */
    suspend fun confirmPrompt(call: LtCall): String? = when (call.name) {
        "call_contact"       -> resolve(call.str("contact"))?.let { s(R.string.lt_confirm_call, it.name) }
        "send_sms"      -> resolve(call.str("contact"))?.let { s(R.string.lt_confirm_sms, it.name, call.str("message")) }
        "uninstall_app" -> (uninstallTarget(call) as? AppPick.One)?.check?.takeIf { it.refusal == null }
            ?.let { v ->
                prompted[v.pkg] = SystemClock.uptimeMillis()
                // A null warning is dropped; otherwise it comes before the question.
                listOfNotNull(v.warning, s(R.string.lt_confirm_uninstall, v.label)).joinToString(" ")
            }
        // Only switching an enabled screen reader off needs confirming.
        "set_a11y_service", "set_screen_reader", "named" -> {
            val st = mode(call.str("state"))
            val svc =
                if (call.name == "set_screen_reader") readerTarget(call.str("reader"), st)
                else if (call.name == "set_a11y_service")
                    serviceByComponent(call.str("component"))
                        ?: call.str("name").let { serviceByName(it, kindArg(call))?.first }
                // The generic catch-all: resolved by name, searching every kind of service.
                else call.str("name").let { serviceByName(it)?.first }
            // Any state other than an explicit "ON" can switch the service off, so it is confirmed
            // when the service is enabled and is a screen reader.
            if (svc != null && st != "ON" && isEnabled(svc.component) && isScreenReader(svc.component))
                s(R.string.lt_confirm_reader_off, svc.label)
            else null
        }
        else -> null
    }

    /** Calls whose confirmation is not optional. */
    fun strictConfirm(call: LtCall): Boolean = call.name == "uninstall_app"

    /** Marks an uninstall as approved if its confirmation was shown less than two minutes ago. */
    suspend fun approve(call: LtCall) {
        if (call.name != "uninstall_app") return
        val ck = (uninstallTarget(call) as? AppPick.One)?.check ?: return
        val at = prompted.remove(ck.pkg) ?: return
        // Approval requires a shown prompt, and removing it first means each prompt can be
        // approved at most once, and only within 120,000 ms (two minutes).
        if (SystemClock.uptimeMillis() - at < 120_000L) approved[ck.pkg] = SystemClock.uptimeMillis()
    }

    /** Remembers [call] and asks which of [options] was meant. */
    private fun askWhich(call: LtCall, options: List<NameMatch.Target>): JsonObject {
        pending = Pending(call, options, SystemClock.uptimeMillis())
        // Options are numbered from 1 so a spoken number can select one.
        val lines = options.mapIndexed { i, t -> s(R.string.lt_which_item, i + 1, optionName(t)) }
        return Lt.fail(s(R.string.lt_which, lines.joinToString(sep())))
    }

    /**
     * The app label is added only when it differs: label "Voice", app "Helper" gives "Voice
     * (Helper)"; label "Reader", app "Screen Reader" gives "Screen Reader".
     */
    private fun optionName(t: NameMatch.Target): String =
        if (t.appLabel.isNotBlank() && !t.appLabel.equals(t.label, true) && !t.appLabel.contains(t.label, true))
            "${t.label} (${t.appLabel})"
        else t.appLabel.ifBlank { t.label }

    /** Turns the answer to a pending "which one?" into the call to run, or null if there is none. */
    fun answerWhich(text: String): LtCall? {
        val p = pending ?: return null
        pending = null
        // Pending is cleared before the age check, so an answer that comes too late or matches
        // nothing still discards the question.
        if (SystemClock.uptimeMillis() - p.at > 120_000L) return null
        val t = NameMatch.choose(text, p.options, LtLocal::score) ?: return null
        // Copied so the remembered call's arguments stay unchanged while the new call adds
        // app_name and package.
        val args = p.call.args.deepCopy()
        val call = if (p.call.name == "uninstall_app") {
            LtCall("uninstall_app", args.apply {
                addProperty("app_name", t.appLabel.ifBlank { t.label })
                addProperty("package", t.pkg)
            })
        } else {
            // Every non-uninstall question is answered with a direct component call, whatever tool
            // asked; a blank state becomes "toggle".
            LtCall("set_a11y_service", JsonObject().apply {
                addProperty("name", t.label)
                addProperty("state", p.call.str("state").ifBlank { "toggle" })
                addProperty("component", t.id)
            })
        }
        return call
    }

    fun clearWhich() {
        pending = null
    }

    private fun notFound(who: String): String =
        s(R.string.lt_contact_not_found, who) +
            (if (ContextCompat.checkSelfPermission(c, "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED)
                " " + s(R.string.lt_contacts_perm)
            else "")

    /** Looks up a contact with a phone number by name. */
    suspend fun resolve(who: String): Contact? = withContext(Dispatchers.IO) {
        // Without the contacts permission every lookup returns null, which callers cannot tell
        // apart from no match.
        if (who.isBlank() ||
            ContextCompat.checkSelfPermission(c, "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED
        ) return@withContext null
        val phone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val name = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        val number = ContactsContract.CommonDataKinds.Phone.NUMBER
        // LIKE with wrapping % matches the name anywhere; the first row wins, and % or _ typed in
        // the name act as wildcards.
        c.contentResolver.query(phone, arrayOf(name, number), "$name LIKE ?", arrayOf("%$who%"), null)
            ?.use { cur -> if (cur.moveToFirst()) Contact(cur.getString(0), cur.getString(1)) else null }
    }

    /** Launchable apps as (label, package) pairs. */
    private suspend fun apps(): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        val pm = c.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // An app with several launcher activities appears once for each.
        pm.queryIntentActivities(launcher, 0).map { it.loadLabel(pm).toString() to it.activityInfo.packageName }
    }
}

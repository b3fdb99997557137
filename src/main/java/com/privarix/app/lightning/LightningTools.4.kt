package com.privarix.app.lightning

import android.content.Context
import android.os.SystemClock
import com.privarix.app.R
import com.privarix.app.data.model.Rule
import com.privarix.app.service.GestureAccessibilityService
import com.privarix.app.system.NameMatch
import com.privarix.app.util.RuleDispatcher
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The action layer: turns a tool call ([LtCall]) into a real operation on the phone
 * and reports the outcome, including what is on screen afterwards.
 */
class LightningTools(private val context: Context) {

    /** The package of the app opened last, and when it was opened. */
    @Volatile private var lastPkg: String? = null
    @Volatile private var lastPkgAt: Long = 0L

    internal suspend fun openApp(name: String): JsonObject {
        if (name.isBlank()) return Lt.fail("no app name")
        val apps = withContext(Dispatchers.IO) { appIndex() }
        val pick = LtApps.match(name, apps)
        // Only a tie between at least two candidates with no single winner fails here, and the
        // message names just the first two.
        if (pick.item == null && pick.ambiguous.size >= 2)
            return Lt.fail(s(R.string.lt_ui_ambiguous, pick.ambiguous[0].name, pick.ambiguous[1].name))
        // Not found by name, but it IS an installed package — then open exactly that.
        val hit = pick.item ?: apps.firstOrNull { it.pkg.equals(name, true) }
            ?: return Lt.fail(
                s(
                    R.string.lt_app_not_found, name,
                    // Suggest the closest app names.
                    LtUiMatch.top(LtApps.stripWords(name), apps, 3) { it.labels }
                        .joinToString(sep()) { it.name },
                )
            ).also { it.addProperty("hint", "Call list_apps to see the exact names, then open_app with one of them.") }
        // Launch from the accessibility service's context while it is running; otherwise use the
        // context this class was built with.
        val ctx = GestureAccessibilityService.instance ?: context
        val intent = LtApps.intent(ctx, hit)
            ?: return Lt.fail(s(R.string.lt_app_not_found, name, hit.name))
        return try {
            // Take the screen signature before launching so the wait below can see the change.
            val before = LtScreen.signature()
            withContext(Dispatchers.Main) { ctx.startActivity(intent) }
            // Recorded only after startActivity returns without throwing; an app without a package
            // is recorded as the settings package.
            lastPkg = hit.pkg ?: "com.android.settings"
            lastPkgAt = SystemClock.uptimeMillis()
            // The result of this wait is not checked, so the answer is built even if the screen
            // has not changed within 3000 ms.
            LtScreen.waitChange(before, 3000L)
            // Put the text of the freshly opened screen into the answer — not "opened", but "opened; here's what's on it".
            Lt.ok(s(R.string.lt_opened, hit.name)).also {
                it.addProperty("screen_now", LtScreen.text(4000))
            }
        } catch (e: Exception) {
            // Any launch failure is reported as "not found" for the matched app.
            Lt.fail(s(R.string.lt_app_not_found, name, hit.name))
        }
    }

    internal suspend fun listApps(filter: String): JsonObject {
        val apps = withContext(Dispatchers.IO) { appIndex() }
        // A blank filter lists every app sorted by name, ignoring quotes and case; otherwise only
        // the best 25 matches are listed.
        val shown = if (filter.isBlank()) apps.sortedBy { it.name.trim('"').lowercase() }
        else LtUiMatch.top(filter, apps, 25) { it.labels }
        // Up to 300 apps, each with up to three of its labels.
        return Lt.ok(
            "${shown.size} apps",
            JsonArray().apply { shown.take(300).forEach { add(it.labels.take(3).joinToString(" / ")) } },
        )
    }

    private suspend fun rules(): List<Rule> = withContext(Dispatchers.IO) { loadRules() }

    internal suspend fun runRule(name: String): JsonObject {
        val rules = rules()
        // The rule score threshold is 70 here but 80 in resolveNamed, so an explicit run accepts
        // looser matches.
        LtLocal.best(name, rules, 70) { it.name }?.first?.let {
            RuleDispatcher.runRuleById(context, it.id, mapOf("trigger" to "LIGHTNING_AI"), manual = false)
            // Reports that the rule started, not that it finished.
            return Lt.ok(s(R.string.lt_rule_started, it.name))
        }
        return Lt.fail(
            s(R.string.lt_rule_not_found, name, rules.take(10).joinToString(sep()) { it.name })
        )
    }

    internal suspend fun listRules(): JsonObject {
        val rules = rules()
        return Lt.ok(
            s(R.string.lt_rules_list, rules.size, rules.take(15).joinToString(sep()) { it.name }),
            JsonArray().apply { rules.take(40).forEach { add(it.name + if (it.enabled) "" else " (off)") } },
        )
    }

    /**
     * Resolves a bare name to a concrete call: an accessibility service first, then
     * a rule, then an app. Returns null when nothing matches.
     */
    suspend fun resolveNamed(call: LtCall): LtCall? {
        val name = call.str("name")
        val state = call.str("state")
        if (name.isBlank()) return null
        val pick = servicePick(name)
        when (pick) {
            is NameMatch.Pick.One -> return LtCall("set_a11y_service", JsonObject().apply {
                addProperty("name", pick.target.label); addProperty("state", state); addProperty("component", pick.target.id)
            })
            is NameMatch.Pick.Many -> return LtCall("set_a11y_service", JsonObject().apply {
                addProperty("name", name); addProperty("state", state)
            })
            NameMatch.Pick.None -> Unit
        }
        // Rules and apps are only tried when the requested state is not OFF.
        if (mode(state) == "OFF") return null // no matching service, so there is nothing to turn off
        val rules = rules()
        LtLocal.best(name, rules, 80) { it.name }?.let {
            return LtCall("run_rule", JsonObject().apply { addProperty("rule_name", it.first.name) })
        }
        val apps = apps()
        LtLocal.best(name, apps, 78) { it.first }?.let {
            return LtCall("open_app", JsonObject().apply { addProperty("app_name", it.first.first) })
        }
        return null
    }

}

/*
 * Backs the home screen by exposing the repository's rules as a StateFlow, building display
 * summaries per rule, and running every mutation inside viewModelScope. Toggling, deleting one
 * rule and deleting all rules each call TimeScheduler.rescheduleAll only after the repository
 * change completes. enableViaShell reads the secure accessibility-services setting through
 * ShizukuShell and writes back the value computed by A11yServiceList.edit.
 */
package com.privarix.app.ui.home

import android.app.Application
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.Rule
import com.privarix.app.data.model.VolumeSequence
import com.privarix.app.data.repository.RuleRepository
import com.privarix.app.engine.RuleIO
import com.privarix.app.engine.TimeScheduler
import com.privarix.app.system.A11yServiceList
import com.privarix.app.system.ShizukuShell
import com.privarix.app.util.AccessibilityUtils
import com.privarix.app.util.L10n
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HomeViewModel(app: Application) : AndroidViewModel(app) {
    private val repo: RuleRepository = (app as PrivaRixApp).ruleRepository

    /**
     * WhileSubscribed(5_000) keeps the upstream collection alive for five seconds after the last
     * collector leaves, so a brief gap such as a configuration change does not restart it;
     * emptyList() is shown until the first emission.
     */
    val rules: StateFlow<List<Rule>> = repo.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun isServiceEnabled(): Boolean = AccessibilityUtils.isServiceEnabled(getApplication())
    fun openAccessibilitySettings(): Boolean = AccessibilityUtils.openAccessibilitySettings(getApplication())

    /** Turns the service on through Shizuku, keeping every other enabled service in the list. */
    fun enableViaShell() {
        val c = getApplication<Application>()
        viewModelScope.launch {
            try {
                // trim strips surrounding whitespace, such as a trailing newline from the command
                // output, before the value is edited.
                val raw = ShizukuShell.exec(c, "settings get secure enabled_accessibility_services").out.trim()
                val me = AccessibilityUtils.component(c)
                // Any result other than Edit.Ok ends the coroutine without writing either setting.
                val edit = A11yServiceList.edit(raw, me, true, me) as? A11yServiceList.Edit.Ok ?: return@launch
                // The new value is quoted with ShizukuShell.q before it is joined into the shell
                // command line.
                ShizukuShell.exec(c, "settings put secure enabled_accessibility_services " + ShizukuShell.q(edit.newValue))
                ShizukuShell.exec(c, "settings put secure accessibility_enabled 1")
            } catch (_: Exception) { }
        }
    }

    fun toggleRule(id: Long, enabled: Boolean) {
        viewModelScope.launch {
            repo.setEnabled(id, enabled)
            TimeScheduler.rescheduleAll(getApplication())
        }
    }

    fun summary(rule: Rule): RuleSummary {
        val ctx = getApplication<Application>()
        // A parse failure on either stored field becomes an empty list, so one malformed rule
        // yields a shorter summary instead of throwing.
        val actions = try { repo.parseActions(rule) } catch (_: Exception) { emptyList() }
        val legacy = try { repo.parseConditions(rule) } catch (_: Exception) { emptyList() }
        // 动作上附带的条件也算进提示，按类型、是否必需和参数去重
        val conds = (legacy + actions.flatMap { it.resolvedConditions() })
            .distinctBy { Triple(it.type, it.required, it.param) }
        return RuleSummary(
            trigger = VolumeSequence.triggerLabel(ctx, rule.gestureType),
            actions = actions.map { it.title(ctx) },
            constraints = conds.map { d ->
                val base = L10n.str(ctx, d.type.labelRes)
                // A condition whose required flag is false is shown as its base label wrapped in
                // the rules_cond_not string.
                if (d.required) base else L10n.str(ctx, R.string.rules_cond_not, base)
            }
        )
    }

    /** "Reset rules": deletes every rule. */
    fun deleteAllRules() {
        viewModelScope.launch {
            // Deletes one rule at a time, then reschedules once after all deletions finish.
            repo.getAll().forEach { repo.delete(it.id) }
            TimeScheduler.rescheduleAll(getApplication())
        }
    }

    /** Writes the voice-command rules to [uri] in the rules file format. */
    fun exportVoiceRules(uri: Uri) {
        val app = getApplication<PrivaRixApp>()
        viewModelScope.launch {
            // Only rules whose gestureType string equals the VOICE_COMMAND enum name are exported,
            // and RuleIO.writeTo's return value fills the export_done message.
            val ids = repo.getAll().filter { it.gestureType == GestureType.VOICE_COMMAND.name }.map { it.id }
            val msg = try { app.getString(R.string.export_done, RuleIO.writeTo(app, uri, ids)) }
            catch (e: Exception) { app.getString(R.string.export_failed, e.message ?: "") }
            // viewModelScope runs on the main dispatcher, so the toast is shown on the main
            // thread.
            Toast.makeText(app, msg, Toast.LENGTH_SHORT).show()
        }
    }

    fun deleteRule(id: Long) {
        viewModelScope.launch {
            repo.delete(id)
            TimeScheduler.rescheduleAll(getApplication())
        }
    }
}

package com.privarix.app.shortcuts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.lightning.LightningActivity
import com.privarix.app.lightning.chat.VoiceChatService
import com.privarix.app.lightning.live.LiveToggle
import com.privarix.app.util.DispatchLog
import com.privarix.app.util.RuleDispatcher
import com.privarix.app.util.txt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Trampoline opened by a shortcut that carries a rule target: it resolves the
 * target, runs the matching builtin or rule, and finishes at once.
 *
 * The order is:
 *
 *  1. parse the id → **act immediately** on a builtin or a refusal;
 *  2. only afterwards — for names — fetch the rules, first with a short bound,
 *     then in the background if the database was not ready in time.
 */
class RunRuleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads this component's own manifest meta-data, so each shortcut alias can carry a fixed
        // target; any lookup failure counts as no manifest target.
        val manifestTarget = try {
            packageManager.getActivityInfo(componentName, android.content.pm.PackageManager.GET_META_DATA)
                .metaData?.getString("fmd.rule")
        } catch (_: Exception) { null }
        val qTarget = intent?.getStringExtra("rule")
        val target = SrShortcuts.target(qTarget, intent?.data, manifestTarget)
        val t0 = System.currentTimeMillis()
        Log.i(TAG, "start ${componentName?.className?.substringAfterLast('.')} target=$target")

        if (target == null) { finish(); return }
        val ctx = applicationContext
        val caller = callingPackage

        // (0) As-app: a trusted caller mapped to a rule runs that rule.
        val asRule = AsApps.ruleIdFor(ctx, caller).takeIf { it > 0 && AsApps.trustedCaller(ctx, caller) }
        // Checked before the exposure rules: a positive rule id with a trusted caller runs, trying
        // the direct launch first and falling back to the runner.
        if (asRule != null) {
            Log.i(TAG, "as-app caller=$caller rule=$asRule")
            if (!direct(asRule, null))
                RuleDispatcher.runRuleById(ctx, asRule, mapOf("trigger" to "AS_APP"), false)
            AsApps.onRanFromGesture(ctx, asRule)
            finish(); return
        }
        val trusted = SrShortcuts.trustedCaller(ctx, caller)
        // Builtins are added to the exposed set only for trusted callers.
        val exposed = SrShortcuts.exposed(ctx).let { if (trusted) it + SrShortcuts.BUILTINS else it }
        val layout = SrShortcuts.slots(ctx)
        Log.i(TAG, "caller=$caller trusted=$trusted")

        // (1) Act at once on an id.
        when (val p1 = SrShortcuts.resolve(target, emptyList(), exposed, layout)) {
            is SrShortcuts.Pick.Builtin -> {
                // The first resolve gets an empty rule list, so a builtin or a refusal is handled
                // without reading the database.
                runBuiltin(p1.id)
                Log.i(TAG, "builtin ${p1.id} in ${System.currentTimeMillis() - t0} ms")
                finish(); return
            }
            SrShortcuts.Pick.Refused -> {
                Log.w(TAG, "refused $target (not exposed)")
                toast(getString(R.string.sr_not_exposed))
                finish(); return
            }
            else -> { /* a spoken name — see below */ }
        }

        val app = ctx as? PrivaRixApp ?: run { finish(); return }

        // (2) A name: read the rule list with a short bound (DB_WAIT_MS) and act
        //     at once if it arrives in time; otherwise resolve in the background.
        val popup = if (DirectLaunch.legacy(ctx)) null else
            try { runBlocking(Dispatchers.IO) {
                // Blocks the main thread for at most DB_WAIT_MS; a timeout or an exception gives
                // null and sends the name to the background path. Legacy mode skips this wait.
                withTimeoutOrNull(DB_WAIT_MS) { app.ruleRepository.getAll().map { it.id to it.name } }
            } } catch (_: Exception) { null }
        popup?.let {
            // Anything other than a rule hit falls through, and the background job reads the list
            // and resolves again.
            val hit = SrShortcuts.resolve(target, it, exposed, layout)
            if (hit is SrShortcuts.Pick.Rule) {
                if (!direct(hit.id, hit.name))
                    RuleDispatcher.runRuleById(ctx, hit.id, mapOf("trigger" to "SCREEN_READER"), false)
                Log.i(TAG, "rule ${hit.id} ${hit.name}")
                finish(); return
            }
        }
        // This scope is not tied to the activity, so it keeps running after finish() below; it
        // dispatches with the application context.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // A failed read is treated as an empty rule list.
            val rules = try { app.ruleRepository.getAll().map { it.id to it.name } } catch (_: Exception) { emptyList() }
            when (val p = SrShortcuts.resolve(target, rules, exposed, layout)) {
                is SrShortcuts.Pick.Rule -> RuleDispatcher.runRuleById(
                    ctx, p.id, mapOf("trigger" to "SCREEN_READER"), false,
                ).also { Log.i(TAG, "rule ${p.id} ${p.name}") }
                SrShortcuts.Pick.Refused ->
                    withContext(Dispatchers.Main) { toast(getString(R.string.sr_not_exposed)) }
                else ->
                    withContext(Dispatchers.Main) {
                        // A "slot:" target reports the empty slot by its number; any other target
                        // reports the unknown name.
                        toast(
                            if (target.startsWith("slot:"))
                                getString(R.string.sr_slot_empty, target.removePrefix("slot:"))
                            else getString(R.string.sr_unknown, target)
                        )
                    }
            }
        }
        finish()
    }

    companion object {
        const val TAG = "FmdRunRule"

        /** How long we wait for the database before taking the slower path instead. */
        const val DB_WAIT_MS = 400L
    }

    /** Starts the rule's planned intent directly; false means the runner should take it. */
    private fun direct(id: Long, name: String?): Boolean {
        // Legacy mode: always leave it to the runner.
        if (DirectLaunch.legacy(this)) return false
        val app = application as? PrivaRixApp ?: return false
        return try {
            val rule = runBlocking(Dispatchers.IO) {
                // A second bounded read; a timeout returns false so the runner takes the rule.
                withTimeoutOrNull(DB_WAIT_MS) { app.ruleRepository.getById(id) }
            } ?: return false
            // Passed to plan() so it can take call actions into account.
            val hasCall = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
            // plan() decides from the parsed actions and the condition count.
            val plan = DirectLaunch.plan(
                app.ruleRepository.parseActions(rule),
                app.ruleRepository.parseConditions(rule).size,
                hasCall,
            )
            // No intent for this plan means the runner handles the rule.
            val into = DirectLaunch.intent(this, plan) ?: return false
            startActivity(into)
            // Logged only after startActivity returned without throwing.
            DispatchLog.add(txt(R.string.log_rule_started, rule.name))
            Log.i(TAG, "direct ${plan.javaClass.simpleName} rule=$id ${name ?: rule.name}")
            true
        } catch (e: Exception) {
            // Fall back to the runner.
            Log.w(TAG, "direct start failed, runner instead", e)
            false
        }
    }

    /** Finishes without a transition animation, so the trampoline stays invisible. */
    override fun finish() {
        super.finish()
        // Zero for both resources turns off the enter and exit animations.
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    private fun runBuiltin(id: String) {
        val r = when (id) {
            "builtin:lightning_voice" -> VoiceChatService.toggle(this)
            "builtin:lightning_live" -> LiveToggle.toggle(this)
            else -> try {
                startActivity(Intent(this, LightningActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // An empty message means opening the activity never shows a toast, on success or
                // failure.
                true to ""
            } catch (_: Exception) { false to "" }
        }
        val (_, msg) = r
        // Failures are always reported; the live toggle's message is shown either way.
        if (msg.isNotBlank() && (!r.first || id == "builtin:lightning_live")) toast(msg)
    }

    private fun toast(text: String) {
        // A toast that cannot be shown is ignored, so it never stops the trampoline.
        try { Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show() }
        catch (_: Exception) {}
    }
}

/*
 * Turns stored rules into runs of the LogicEngine, backed by Android screen checks, action
 * dispatch and logging. runRule parses a rule's actions and builds a RunContext through
 * contextFor, then run wires one ConditionEvaluator and one ActionExecutor into a Host object and
 * hands the action list to LogicEngine.execute. The engine then calls back into the host to sleep,
 * read the clock, test or gate conditions, run actions, start nested rules and report events. A
 * nested run_rule goes back through runRule with depth plus one, so each nested rule gets its own
 * context, evaluator and executor, and the depth stays capped by MAX_DEPTH.
 */
package com.privarix.app.engine

import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.core.FmdCore
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.Rule
import com.privarix.app.util.ActionExecutor
import com.privarix.app.util.ConditionEvaluator
import com.privarix.app.util.DispatchLog
import com.privarix.app.util.conditionSummary
import com.privarix.app.util.logicDescription
import com.privarix.app.util.txt
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/**
 * Android glue around the pure [LogicEngine]: evaluates conditions from the
 * screen, runs actions, handles sleeps, runs nested rules, logs progress and
 * measures real dispatch latency.
 *
 * All action semantics live in [LogicEngine]; this file only supplies the
 * platform facts the engine asks for.
 */
object RuleRunner {

    /**
     * The host refuses run_rule once ctx.depth reaches this value. A top rule runs at depth 0, so
     * rules at depths 0 to 3 may start nested rules, and a rule at depth 4 cannot.
     */
    const val MAX_DEPTH = 4
    private const val TAG = "RuleRunner"

    /** Start a rule: fresh local scope + trigger context. */
    fun contextFor(
        app: PrivaRixApp,
        rule: Rule,
        trigger: Map<String, String> = emptyMap(),
        depth: Int = 0
    ): RunContext {
        // Options, local variables and legacy conditions are parsed again on every call, so each
        // run starts from the stored values in a new VarScope.
        val repo = app.ruleRepository
        return RunContext(
            ruleId = rule.id,
            ruleName = rule.name,
            options = repo.parseOptions(rule),
            scope = VarScope(repo.parseLocalVars(rule)),
            trigger = trigger,
            depth = depth,
            legacyConditions = repo.parseConditions(rule)
        )
    }

    /**
     * Run a rule's actions with a fresh local scope. Used by nested `run_rule`
     * actions among others. Returns how the rule ended.
     */
    suspend fun runRule(
        app: PrivaRixApp,
        rule: Rule,
        trigger: Map<String, String> = emptyMap(),
        depth: Int = 0
    ): LogicEngine.Result {
        // Actions are parsed from the rule here, and the context is built by contextFor, so a
        // nested run starts from the stored rule and not from the caller's state.
        val actions = app.ruleRepository.parseActions(rule)
        return run(app, actions, contextFor(app, rule, trigger, depth))
    }

    /**
     * Run a flat action list with the given context.
     */
    suspend fun run(
        app: PrivaRixApp,
        actions: List<GestureAction>,
        ctx: RunContext
    ): LogicEngine.Result {
        // Uses uptimeMillis only for the latency log below, while the engine's own clock in now()
        // uses elapsedRealtime, which also counts deep sleep.
        val runStartedAt = android.os.SystemClock.uptimeMillis()
        // Runs before the evaluator and executor are created, at the start of every run, including
        // nested ones.
        VariableStore.init(app)

        // One condition evaluator per run: condition checks (and the conditions
        // inside if-actions) go through identical ConditionEvaluator.evaluate semantics.
        val conditions = ConditionEvaluator(app)
        // The evaluator reads this run's local scope and trigger map, so conditions see the same
        // variables the actions work with.
        conditions.scope = ctx.scope
        conditions.trigger = ctx.trigger
        val executor = ActionExecutor(app)

        val host = object : LogicEngine.Host {
            // delay suspends without blocking and ends early if the run's coroutine is cancelled.
            override suspend fun sleep(ms: Long) = delay(ms)
            override fun now(): Long = android.os.SystemClock.elapsedRealtime()

            override suspend fun test(index: Int, action: GestureAction): Boolean {
                val spec = action.conditionSpec()
                // An action with no conditions passes at once, without refreshing any screen
                // state.
                if (spec.conditions.isEmpty()) return true
                conditions.refresh(spec.conditions)
                return conditions.evaluate(spec).met
            }

            override suspend fun allowed(index: Int, action: GestureAction): Boolean {
                val name = DispatchLog.actionName(action)
                // The action's own conditions take precedence. Only when it has none do the
                // rule-level legacy conditions apply, all of which must be met: with two legacy
                // conditions and none on the action, both must hold.
                val spec = if (action.resolvedConditions().isNotEmpty()) action.conditionSpec()
                    else com.privarix.app.data.model.ConditionSpec.allOf(ctx.legacyConditions)
                if (spec.conditions.isNotEmpty()) conditions.refresh(spec.conditions)

                // Evaluate is called even when the spec is empty. The no-condition log line is
                // then chosen by result.checks being empty.
                val result = conditions.evaluate(spec)
                if (result.met) {
                    DispatchLog.add(
                        if (result.checks.isEmpty()) {
                            txt(R.string.log_ran_no_cond, ctx.ruleName, name)
                        } else {
                            txt(
                                R.string.log_ran_logic, ctx.ruleName, name,
                                logicDescription(spec),
                                conditionSummary(spec, result.checks)
                            )
                        }
                    )
                } else {
                    // A blocked step logs the checked conditions together with the reasons of the
                    // failed ones, and the step is not run.
                    DispatchLog.add(
                        txt(
                            R.string.log_blocked_logic, ctx.ruleName, name,
                            conditionSummary(spec, result.checks),
                            DispatchLog.reasons(result.failed)
                        )
                    )
                }
                return result.met
            }

            override suspend fun run(index: Int, action: GestureAction): Boolean {
                val name = DispatchLog.actionName(action)
                return try {
                    // Measure actual dispatch latency: when the action starts
                    // relative to the rule start, and how long it takes. Find
                    // slow steps with `adb logcat -s FMD.Latency`.
                    val actionStart = android.os.SystemClock.uptimeMillis()
                    // The executor reports failure through result.ok and result.message, not by
                    // throwing.
                    val result = executor.runAction(action, ctx)
                    // Example: rule start at 1000 ms and action start at 1250 ms give 250 ms after
                    // rule start. An end at 1290 ms gives took = 40 ms.
                    val afterStart = actionStart - runStartedAt
                    val took = android.os.SystemClock.uptimeMillis() - actionStart
                    android.util.Log.i(
                        "FMD.Latency",
                        "${ctx.ruleName} #$index ${action.type}: start ${afterStart} ms after rule start, took ${took} ms"
                    )
                    // A failed result goes to the dispatch log and to a toast, and the step counts
                    // as failed.
                    if (!result.ok) {
                        DispatchLog.add(txt(R.string.log_action_failed, ctx.ruleName, name, result.message))
                        executor.toast(result.message)
                    }
                    result.ok
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Any other exception becomes a failed step, using the message or, if it is
                    // null, the class name.
                    DispatchLog.add(txt(R.string.log_action_failed, ctx.ruleName, name, e.message ?: e.javaClass.simpleName))
                    android.util.Log.e(TAG, "action ${action.type} in ${ctx.ruleName} failed", e)
                    false
                }
            }

            override suspend fun runRule(index: Int, action: GestureAction): Boolean {
                // The depth is checked before the target lookup, so a too-deep call fails without
                // querying the repository.
                if (ctx.depth >= MAX_DEPTH) {
                    DispatchLog.add(txt(R.string.log_run_rule_depth, ctx.ruleName, MAX_DEPTH))
                    return false
                }
                // The action's param is tried as a rule ID and its displayLabel as the name.
                val target = findRule(app, action.param, action.displayLabel)
                if (target == null) {
                    DispatchLog.add(txt(R.string.log_run_rule_missing, ctx.ruleName, action.displayLabel.ifBlank { action.param }))
                    return false
                }
                // The nested run gets the caller's trigger map plus a "trigger" entry with the
                // caller's name, which replaces any earlier entry of that key, and runs at depth +
                // 1.
                DispatchLog.add(txt(R.string.log_run_rule, ctx.ruleName, target.name))
                // A fresh local scope per nested rule, named trigger context.
                val result = runRule(app, target, ctx.trigger + ("trigger" to ctx.ruleName), ctx.depth + 1)
                // A nested rule that completed or stopped counts as success of this step.
                return result == LogicEngine.Result.COMPLETED || result == LogicEngine.Result.STOPPED
            }

            // Event indices refer to this run's action list. PlanError shows index + 1, so the
            // first action appears as 1. Events not listed here are ignored.
            override fun event(e: LogicEngine.Event) {
                when (e) {
                    is LogicEngine.Event.Waiting ->
                        DispatchLog.add(txt(R.string.log_waiting, ctx.ruleName, DispatchLog.actionName(actions[e.index]), e.ms))
                    is LogicEngine.Event.Branch ->
                        DispatchLog.add(txt(if (e.taken) R.string.log_branch_true else R.string.log_branch_false, ctx.ruleName, DispatchLog.actionName(actions[e.index])))
                    is LogicEngine.Event.LoopCap ->
                        DispatchLog.add(txt(R.string.log_loop_cap, ctx.ruleName, e.cap))
                    is LogicEngine.Event.WaitDone -> if (!e.met)
                        // Only waits whose condition was not met are logged. A wait that succeeded
                        // adds nothing.
                        DispatchLog.add(txt(R.string.log_wait_timeout, ctx.ruleName, e.waitedMs))
                    is LogicEngine.Event.Stopped ->
                        DispatchLog.add(txt(R.string.log_rule_stopped, ctx.ruleName))
                    is LogicEngine.Event.StepCap ->
                        DispatchLog.add(txt(R.string.log_step_cap, ctx.ruleName, e.steps))
                    is LogicEngine.Event.PlanError ->
                        DispatchLog.add(
                            txt(
                                R.string.log_plan_error, ctx.ruleName,
                                txt(ProgramText.statusRes(e.status)), e.index + 1
                            )
                        )
                    else -> {}
                }
            }
        }

        // The engine plans the list with FmdCore::planProgram and drives all of the host callbacks
        // above until it returns a Result.
        return LogicEngine(planner = FmdCore::planProgram, host = host).execute(actions)
    }

    /**
     * Resolve a `run_rule` target: numeric ID first, then the name stored in
     * the action.
     */
    suspend fun findRule(
        app: PrivaRixApp,
        idText: String,
        name: String
    ): Rule? {
        val repo = app.ruleRepository
        // The ID text is trimmed first, so " 12 " finds rule 12. Text that is not numeric, or an
        // ID with no rule, falls through to the name lookup.
        idText.trim().toLongOrNull()?.let { id ->
            repo.getById(id)?.let { return it }
        }
        // A blank name returns null without calling getByName.
        if (name.isBlank()) return null
        return repo.getByName(name)
    }
}

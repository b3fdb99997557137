package com.privarix.app.engine

import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction

/**
 * Interpreter for logic [ActionType]s.
 *
 * The engine steps through a single action list with an index program counter
 * and jump tables precomputed by [planner]. It is recursion-free: nesting is
 * bounded by the step cap, and every side effect goes through [Host].
 * [Host.sleep] must suspend.
 */
class LogicEngine(
    /** Structure planner returning the packed int plan for the action kinds. */
    private val planner: (IntArray) -> IntArray,
    private val host: Host,
    /** Max total steps (control flow + wait polls + actions) before bailing out. */
    private val maxSteps: Int = MAX_STEPS,
    /** Poll interval for WAIT-UNTIL conditions. */
    private val pollMs: Long = POLL_MS
) {

    /** Engine → caller callbacks. Everything with side effects goes through here. */
    interface Host {
        /** Suspend for [ms]. */
        suspend fun sleep(ms: Long)

        /** Run the non-logic action [action] at [index]. */
        suspend fun run(index: Int, action: GestureAction): Boolean

        /** Run the rule referenced by a [ActionType.RUN_RULE] action. */
        suspend fun runRule(index: Int, action: GestureAction): Boolean

        /** True if the action at [index] may run now; otherwise it is skipped. */
        suspend fun allowed(index: Int, action: GestureAction): Boolean

        /** Evaluate the condition for [index]/[action]. */
        suspend fun test(index: Int, action: GestureAction): Boolean

        /** Current time in ms. */
        fun now(): Long

        /** Receives the engine's [Event]s. */
        fun event(e: Event)
    }

    /** Diagnostic events for branches, loops, waits, skips and stops. */
    sealed class Event {
        data class Branch(val index: Int, val taken: Boolean) : Event()
        data class LoopCap(val index: Int, val cap: Int) : Event()
        data class WaitDone(val index: Int, val met: Boolean, val waitedMs: Long) : Event()
        data class Skipped(val index: Int) : Event()
        data class Stopped(val index: Int) : Event()
        data class StepCap(val steps: Int) : Event()
        data class PlanError(val status: Int, val index: Int) : Event()
        data class Waiting(val index: Int, val ms: Long) : Event()
    }

    enum class Result { COMPLETED, STOPPED, PLAN_ERROR, STEP_CAP }

    // Jump tables of the current plan; set at the start of each execute().
    private lateinit var next: IntArray
    private lateinit var end: IntArray

    suspend fun execute(list: List<GestureAction>): Result {
        val n = list.size
        val plan = planner.invoke(kinds(list))
        // For 4 actions the plan must hold 14 ints, and its first int must be 0.
        if (plan.size != n * 3 + 2 || plan[0] != 0) {
            // A plan too short to carry a status is reported as status 8. One without an index is
            // reported at index 0.
            host.event(Event.PlanError(if (plan.lastIndex >= 0) plan[0] else 8, if (1 <= plan.lastIndex) plan[1] else 0))
            return Result.PLAN_ERROR
        }
        // Precomputed jump targets: next[i] links chain members and loop ends
        // to their head, end[i] is the index of a block's end.
        next = IntArray(n) { plan[2 + it] }
        end = IntArray(n) { plan[2 + n + it] }

        val iters = IntArray(n)
        var steps = 0
        var pc = 0

        while (pc in 0 until n) {
            if (++steps > maxSteps) {
                host.event(Event.StepCap(maxSteps)); return Result.STEP_CAP
            }
            val a = list[pc]
            when (a.type.kind) {
                1 -> {
                    // IF head: evaluate the cascade and jump to the chosen clause.
                    pc = chooseBranch(list, pc)
                }
                // end[pc] must point at the chain's END, so reaching any later clause after a body
                // has run skips the rest of the chain.
                2, 3 -> {
                    // Next clause of a chain reached after a clause ran: skip past the block.
                    pc = end[pc] + 1
                }
                4 -> {
                    // Block end: fall through.
                    pc++
                }
                5 -> {
                    pause(pc, a)
                    // The count resets whenever the head is entered from above, so each run of an
                    // outer loop restarts the inner count.
                    iters[pc] = 0
                    pc = if (repeatCount(a) <= 0) end[pc] + 1 else pc + 1
                }
                6 -> {
                    pause(pc, a)
                    iters[pc] = 0
                    val ok = host.test(pc, a)
                    host.event(Event.Branch(pc, ok))
                    pc = if (ok) pc + 1 else end[pc] + 1
                }
                7 -> {
                    // Back to the loop head; the head re-counts / re-tests / re-delays.
                    val head = next[pc]
                    // iters counts finished body passes. For a count of 2, the first END raises it
                    // to 1 and jumps back to head + 1, and the second raises it to 2 and leaves,
                    // so the body runs exactly count times.
                    iters[head]++
                    val hi = list[head]
                    if (hi.type.kind == 5) {
                        // The jump goes to head + 1, so the REPEAT head's delay applies once per
                        // entry, while a WHILE head below pauses and re-tests on every pass.
                        pc = if (iters[head] < repeatCount(hi)) head + 1 else pc + 1
                    } else {
                        val cap = whileCap(hi)
                        // The cap is checked before re-testing, so with a cap of 100 the body runs
                        // at most 100 times even while the condition stays true.
                        if (iters[head] >= cap) {
                            host.event(Event.LoopCap(head, cap)); pc++
                        } else {
                            pause(head, hi)
                            val ok = host.test(head, hi)
                            host.event(Event.Branch(head, ok))
                            pc = if (ok) head + 1 else pc + 1
                        }
                    }
                }
                8 -> {
                    // Skip to past this entry's END.
                    pc = end[pc] + 1
                }
                else -> when (a.type) {
                    ActionType.LOGIC_STOP -> {
                        host.event(Event.Stopped(pc)); return Result.STOPPED
                    }
                    ActionType.LOGIC_WAIT_UNTIL -> {
                        pause(pc, a)
                        val start = host.now()
                        // A timeout of 0 means the condition is tested exactly once.
                        val deadline = start + waitTimeout(a)
                        var met = host.test(pc, a)
                        while (!met && host.now() < deadline) {
                            // Each poll counts as a step, so a long wait also uses up the step
                            // budget.
                            if (++steps > maxSteps) {
                                host.event(Event.StepCap(maxSteps)); return Result.STEP_CAP
                            }
                            // Sleeps the remaining time when that is shorter than the poll. With
                            // 250 ms polling and 100 ms left, it sleeps 100. The 1 ms floor keeps
                            // the sleep from being zero or negative.
                            host.sleep(minOf(pollMs, deadline - host.now()).coerceAtLeast(1L))
                            met = host.test(pc, a)
                        }
                        host.event(Event.WaitDone(pc, met, host.now() - start))
                        if (!met && a.mode == "STOP_ON_TIMEOUT") {
                            host.event(Event.Stopped(pc)); return Result.STOPPED
                        }
                        pc++
                    }
                    // The Boolean returned by the host never changes control flow.
                    ActionType.RUN_RULE -> { pause(pc, a); host.runRule(pc, a); pc++ }
                    else -> {
                        // Any other action: run it if the host allows it, otherwise report a skip.
                        pause(pc, a)
                        // The action's delay runs even when it is then skipped.
                        if (host.allowed(pc, a)) host.run(pc, a) else host.event(Event.Skipped(pc))
                        pc++
                    }
                }
            }
        }
        return Result.COMPLETED
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private suspend fun pause(index: Int, a: GestureAction) {
        // A delay of zero or less neither waits nor emits Waiting.
        val d = a.delay()
        if (d > 0L) { host.event(Event.Waiting(index, d)); host.sleep(d) }
    }

    /** From an IF head, evaluate its cascade and return the entry to jump to. */
    private suspend fun chooseBranch(list: List<GestureAction>, ifIndex: Int): Int {
        pause(ifIndex, list[ifIndex])
        val ok = host.test(ifIndex, list[ifIndex])
        host.event(Event.Branch(ifIndex, ok))
        if (ok) return ifIndex + 1 // fall into the first IF clause body
        // First clause was false: hop to the next link in the chain, evaluating
        // each ELSE-IF on the way; take the first whose condition holds.
        var link = next[ifIndex]
        // The walk stops at the first link that is not an ELSE-IF. Its body is entered through
        // link + 1, or, when that link is the block end, execution continues after the chain.
        while (list[link].type.kind == 2) {
            pause(link, list[link])
            val el = host.test(link, list[link])
            host.event(Event.Branch(link, el))
            if (el) return link + 1 // fall into this ELSE-IF body
            link = next[link]
        }
        return link + 1 // landed on the next non-ELSE-IF link → enter past it
    }

    companion object {
        const val MAX_STEPS = 20_000
        const val POLL_MS = 250L
        const val DEFAULT_REPEAT = 2
        const val DEFAULT_WHILE_CAP = 100
        const val DEFAULT_WAIT_MS = 10_000L
        const val MAX_WHILE = 10_000
        const val MAX_REPEAT = 1_000
        const val MAX_WAIT_MS = 3_600_000L // 1h
        const val MODE_STOP_ON_TIMEOUT = "STOP_ON_TIMEOUT"

        /**
         * A value of null gives 2 and 5000 gives 1000, while a negative value gives 0 and skips
         * the body.
         */
        fun repeatCount(a: GestureAction): Int = (a.value ?: DEFAULT_REPEAT).coerceIn(0, MAX_REPEAT)
        /**
         * The floor of 1 lets every WHILE test its condition at least once.
         */
        fun whileCap(a: GestureAction): Int = (a.value ?: DEFAULT_WHILE_CAP).coerceIn(1, MAX_WHILE)
        fun waitTimeout(a: GestureAction): Long = (a.timeoutMs ?: DEFAULT_WAIT_MS).coerceIn(0L, MAX_WAIT_MS)
        fun kinds(actions: List<GestureAction>): IntArray = IntArray(actions.size) { actions[it].type.kind }
    }
}
